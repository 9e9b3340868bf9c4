/*
 * Allows a spawn only when ALL_ENTITY_INCLUSION is on and the highest block or sky light at the
 * floored position is 7 or less. For example, light 7 passes and 8 fails.
 */
package net.lanvirel.procedures;

import net.lanvirel.configuration.ConfigurationSettingsConfiguration;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;

public class LanviRelSpawnConfigProcedure {
	public static boolean execute(LevelAccessor world, double x, double y, double z) {
		// Natural spawns follow the mod's inclusion setting, and need the spot to be dark like
		// other hostile arthropods.
		return ConfigurationSettingsConfiguration.ALL_ENTITY_INCLUSION.get() && world.getMaxLocalRawBrightness(BlockPos.containing(x, y, z)) <= 7;
	}
}

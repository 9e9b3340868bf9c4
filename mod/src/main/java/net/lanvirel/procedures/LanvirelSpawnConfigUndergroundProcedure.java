/*
 * Allows an underground spawn when the inclusion config is on, no sky is visible even through
 * water above, and the highest light is 7 or less. Once one check fails, the later ones are
 * skipped.
 */
package net.lanvirel.procedures;

import net.lanvirel.configuration.ConfigurationSettingsConfiguration;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;

public class LanvirelSpawnConfigUndergroundProcedure {
	public static boolean execute(LevelAccessor world, double x, double y, double z) {
		// Underground arthropods follow the inclusion setting and need a dark spot out of sight
		// of the sky.
		return ConfigurationSettingsConfiguration.ALL_ENTITY_INCLUSION.get() && !world.canSeeSkyFromBelowWater(BlockPos.containing(x, y, z)) && world.getMaxLocalRawBrightness(BlockPos.containing(x, y, z)) <= 7;
	}
}

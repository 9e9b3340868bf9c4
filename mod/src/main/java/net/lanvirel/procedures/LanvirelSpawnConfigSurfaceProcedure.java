/*
 * Allows a spawn when the inclusion config is on and the sky is visible from the floored position.
 * canSeeSkyFromBelowWater also counts a spot under open water.
 */
package net.lanvirel.procedures;

import net.lanvirel.configuration.ConfigurationSettingsConfiguration;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;

public class LanvirelSpawnConfigSurfaceProcedure {
	public static boolean execute(LevelAccessor world, double x, double y, double z) {
		// Surface arthropods follow the inclusion setting and need open sky.
		return ConfigurationSettingsConfiguration.ALL_ENTITY_INCLUSION.get() && world.canSeeSkyFromBelowWater(BlockPos.containing(x, y, z));
	}
}

/*
 * Adds the torment-mode config switch on top of LanviRelSpawnConfigProcedure. The config is read
 * first, so the light and inclusion checks only run when torment mode is on.
 */
package net.lanvirel.procedures;

import net.lanvirel.configuration.ConfigurationSettingsConfiguration;
import net.minecraft.world.level.LevelAccessor;

public class HallucinationLanviRelSpawnConfigProcedure {
	public static boolean execute(LevelAccessor world, double x, double y, double z) {
		// Hallucinations only appear in torment mode, where the other arthropods may spawn.
		return ConfigurationSettingsConfiguration.TORMENT_MODE.get() && LanviRelSpawnConfigProcedure.execute(world, x, y, z);
	}
}

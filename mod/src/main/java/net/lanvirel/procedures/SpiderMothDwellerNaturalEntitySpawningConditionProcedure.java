/*
 * Natural-spawn check that ignores the world and position arguments; the answer comes only from
 * the two boolean config entries read on each call.
 */
package net.lanvirel.procedures;

import net.lanvirel.configuration.ConfigurationSettingsConfiguration;
import net.minecraft.world.level.LevelAccessor;

public class SpiderMothDwellerNaturalEntitySpawningConditionProcedure {
	public static boolean execute(LevelAccessor world, double x, double y, double z) {
		// Dwellers spawn naturally only when both dweller settings allow it.
		return ConfigurationSettingsConfiguration.SPAWN_DWELLERS_NATURALLY.get() && ConfigurationSettingsConfiguration.DWELLERS_INCLUSION.get();
	}
}

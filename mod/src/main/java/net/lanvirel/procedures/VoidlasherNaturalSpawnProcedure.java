/*
 * The voidlasher's natural spawn check reads only two config switches. The world and position
 * arguments are unused, so the place never changes the result.
 */
package net.lanvirel.procedures;

import net.lanvirel.configuration.ConfigurationSettingsConfiguration;
import net.minecraft.world.level.LevelAccessor;

public class VoidlasherNaturalSpawnProcedure {
	public static boolean execute(LevelAccessor world, double x, double y, double z) {
		// The voidlasher is a dweller: it needs torment mode and natural dweller spawning.
		return ConfigurationSettingsConfiguration.TORMENT_MODE.get() && ConfigurationSettingsConfiguration.SPAWN_DWELLERS_NATURALLY.get();
	}
}

/*
 * Decides whether the full tormentor may spawn naturally. It reads two config switches and one
 * flag saved with the world, and it changes nothing, including that flag.
 */
package net.lanvirel.procedures;

import net.lanvirel.configuration.ConfigurationSettingsConfiguration;
import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.world.level.LevelAccessor;

public class TormentorSpawnConditionProcedure {
	public static boolean execute(LevelAccessor world) {
		// The first tormentor spawns naturally only in torment mode, when the tormentor is not
		// disabled and has never spawned before in this world.
		return ConfigurationSettingsConfiguration.TORMENT_MODE.get() && !ConfigurationSettingsConfiguration.DISABLE_TORMENTOR.get()
				&& !LanvirelModVariables.MapVariables.get(world).full_tormentor_has_previously_spawned;
	}
}

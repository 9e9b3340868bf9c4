/*
 * Returns true only when SHOW_BOSS_POPUP_SCARES is enabled, the entity's ShowOverlay2 variable
 * equals the string "true", and the entity is not in creative or spectator mode.
 */
package net.lanvirel.procedures;

import net.lanvirel.configuration.ConfigurationSettingsConfiguration;
import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ScorpioidScareDisplayProcedure {
	public static boolean execute(Entity entity) {
		if (entity == null)
			return false;
		// ShowOverlay2 is compared as an exact string, so "True" or "1" fails. Non-player entities
		// count as survival for the game-mode tests.
		return (ConfigurationSettingsConfiguration.SHOW_BOSS_POPUP_SCARES.get()) && ((entity.getData(LanvirelModVariables.PLAYER_VARIABLES).ShowOverlay2).equals("true"))
				&& (((entity instanceof Player _plr ? _plr.gameMode() : GameType.SURVIVAL) != (GameType.CREATIVE)) && ((entity instanceof Player _plr ? _plr.gameMode() : GameType.SURVIVAL) != (GameType.SPECTATOR)));
	}
}

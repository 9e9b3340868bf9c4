/*
 * Returns true only when the boss scare popup config is on, the entity's ShowOverlay5 flag is set,
 * and it is not a player in creative or spectator mode; non-players pass both mode checks, and
 * null gives false.
 */
package net.lanvirel.procedures;

import net.lanvirel.configuration.ConfigurationSettingsConfiguration;
import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class DiabolosScareShowProcedure {
	public static boolean execute(Entity entity) {
		if (entity == null)
			return false;
		return ConfigurationSettingsConfiguration.SHOW_BOSS_POPUP_SCARES.get()
				&& (entity.getData(LanvirelModVariables.PLAYER_VARIABLES)).ShowOverlay5 && !(entity instanceof Player _plr && _plr.gameMode() == GameType.CREATIVE)
				&& !(entity instanceof Player _plr && _plr.gameMode() == GameType.SPECTATOR);
	}
}

/*
 * Returns true for an entity outside creative and spectator mode whose torment_intensity is above
 * zero and whose hide_torment_vignette is off. An intensity of 0 gives false and 1 gives true.
 */
package net.lanvirel.procedures;

import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ReturnTormentProcedure {
	public static boolean execute(Entity entity) {
		if (entity == null)
			return false;
		// A null game type passes both mode checks, so only the player variables decide.
		return getEntityGameType(entity) != GameType.CREATIVE && getEntityGameType(entity) != GameType.SPECTATOR
				&& (entity.getData(LanvirelModVariables.PLAYER_VARIABLES)).torment_intensity > 0
				&& !(entity.getData(LanvirelModVariables.PLAYER_VARIABLES)).hide_torment_vignette;
	}

	/**
	 * Players report their game mode, and every other entity gives null.
	 */
	private static GameType getEntityGameType(Entity entity) {
		if (entity instanceof Player _player)
			return _player.gameMode();
		return null;
	}
}

package net.lanvirel.procedures;

import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ReturnTorment2Procedure {
	public static boolean execute(Entity entity) {
		if (entity == null)
			return false;
		// Same as ReturnTormentProcedure but only above intensity 119. Creative and spectator
		// players are excluded, and non-players count as survival.
		return ((entity instanceof Player _plr ? _plr.gameMode() : GameType.SURVIVAL) != (GameType.CREATIVE))
				&& ((entity instanceof Player _plr ? _plr.gameMode() : GameType.SURVIVAL) != (GameType.SPECTATOR))
				&& ((entity.getData(LanvirelModVariables.PLAYER_VARIABLES).torment_intensity) > 119
						&& !(entity.getData(LanvirelModVariables.PLAYER_VARIABLES).hide_torment_vignette));
	}
}

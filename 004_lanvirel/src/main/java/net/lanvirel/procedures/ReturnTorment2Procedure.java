package net.lanvirel.procedures;

import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

/**
 * Same rules as ReturnTormentProcedure, but torment_intensity must be at least 120. For example,
 * 119 returns false.
 */
public class ReturnTorment2Procedure {
	public static boolean execute(Entity entity) {
		if (entity == null)
			return false;
		// A null game type passes both mode checks, so only the capability values decide.
		return getEntityGameType(entity) != GameType.CREATIVE && getEntityGameType(entity) != GameType.SPECTATOR
				&& (entity.getCapability(LanvirelModVariables.PLAYER_VARIABLES, null).orElse(new LanvirelModVariables.PlayerVariables())).torment_intensity > 119
				&& !(entity.getCapability(LanvirelModVariables.PLAYER_VARIABLES, null).orElse(new LanvirelModVariables.PlayerVariables())).hide_torment_vignette;
	}

	/**
	 * Returns null for non-players, and for players whose profile id has no PlayerInfo entry.
	 */
	private static GameType getEntityGameType(Entity entity) {
		if (entity instanceof ServerPlayer _serverPlayer)
			return _serverPlayer.f_8941_.m_9290_();
		if (entity instanceof Player _player && _player.f_19853_.m_5776_()) {
			PlayerInfo _playerInfo = Minecraft.m_91087_().m_91403_().m_104949_(_player.m_36316_().getId());
			if (_playerInfo != null)
				return _playerInfo.m_105325_();
		}
		return null;
	}
}

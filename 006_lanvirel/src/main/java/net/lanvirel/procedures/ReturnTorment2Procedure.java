/*
 * Reports whether the entity's torment intensity, read from the PLAYER_VARIABLES capability, is
 * above 119 while the vignette is not hidden and the entity is in neither creative nor spectator
 * mode.
 */
package net.lanvirel.procedures;

import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ReturnTorment2Procedure {
	public static boolean execute(Entity entity) {
		if (entity == null)
			return false;
		// A null game type from the helper passes both mode checks. A missing capability falls
		// back to a new PlayerVariables with its default values. Since the field is compared with
		// > 119, the first passing value is 120 for integers.
		return getEntityGameType(entity) != GameType.CREATIVE && getEntityGameType(entity) != GameType.SPECTATOR && (entity.getCapability(LanvirelModVariables.PLAYER_VARIABLES)
				.orElseGet(LanvirelModVariables.PlayerVariables::new)).torment_intensity > 119 && !(entity.getCapability(LanvirelModVariables.PLAYER_VARIABLES)
						.orElseGet(LanvirelModVariables.PlayerVariables::new)).hide_torment_vignette;
	}

	/**
	 * Server players read the mode from their f_8941_ field, client players from their PlayerInfo
	 * entry; all other cases give null.
	 */
	private static GameType getEntityGameType(Entity entity) {
		if (entity instanceof ServerPlayer player)
			return player.f_8941_.m_9290_();
		else if (entity instanceof Player player && player.m_9236_().m_5776_()) {
			PlayerInfo playerInfo = Minecraft.m_91087_().m_91403_().m_104949_(player.m_36316_().getId());
			if (playerInfo != null)
				return playerInfo.m_105325_();
		}
		return null;
	}
}

/*
 * Decides whether the scorpioid scare popup may be shown to an entity. It needs the config switch
 * to be on, the entity's ShowOverlay2 player variable to read "true", and a game type other than
 * creative or spectator.
 */
package net.lanvirel.procedures;

import net.lanvirel.configuration.ConfigurationSettingsConfiguration;
import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ScorpioidScareDisplayProcedure {
	public static boolean execute(Entity entity) {
		if (entity == null) {
			return false;
		}
		// ShowOverlay2 is compared as text, so only the exact string "true" passes. An entity
		// without the capability gets a fresh default PlayerVariables. A null game type passes
		// both inequality checks, so the popup is still allowed.
		return (boolean) ConfigurationSettingsConfiguration.SHOW_BOSS_POPUP_SCARES.get()
				&& (((entity.getCapability(LanvirelModVariables.PLAYER_VARIABLES).orElseGet(LanvirelModVariables.PlayerVariables::new))).ShowOverlay2).equals("true")
				&& getEntityGameType(entity) != GameType.CREATIVE && getEntityGameType(entity) != GameType.SPECTATOR;
	}

	/**
	 * Server players give their mode directly. A client-side player is looked up in the
	 * connection's list by profile id. Anything else, or a missing list entry, gives null.
	 */
	private static GameType getEntityGameType(Entity entity) {
		if (entity instanceof ServerPlayer serverPlayer) {
			return serverPlayer.f_8941_.m_9290_();
		} else if (entity instanceof Player player && player.m_9236_().m_5776_()) {
			PlayerInfo playerInfo = Minecraft.m_91087_().m_91403_().m_104949_(player.m_36316_().getId());
			if (playerInfo != null) {
				return playerInfo.m_105325_();
			}
		}
		return null;
	}
}

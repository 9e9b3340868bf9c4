// Stand-in for the host (NeoForge), not the real class: only the members that the mod's code calls.
package net.neoforged.neoforge.common.util;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * A server player with no connection, for actions that need a player when none is there.
 */
public class FakePlayer extends ServerPlayer {
	/**
	 * Takes no GameProfile, unlike NeoForge's FakePlayer.
	 */
	public FakePlayer(ServerLevel level) {
		super(level.getServer(), level);
	}
}

// Stand-in for the host (NeoForge), not the real class: only the members that the mod's code calls.
package net.neoforged.neoforge.common.util;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;

public final class FakePlayerFactory {
	/**
	 * Never emptied; NeoForge drops these on level unload.
	 */
	private static final Map<ServerLevel, FakePlayer> MINECRAFT_PLAYERS = new HashMap<>();

	private FakePlayerFactory() {
	}

	/**
	 * One fake player per level, made on first use.
	 */
	public static FakePlayer getMinecraft(ServerLevel level) {
		return MINECRAFT_PLAYERS.computeIfAbsent(level, FakePlayer::new);
	}
}

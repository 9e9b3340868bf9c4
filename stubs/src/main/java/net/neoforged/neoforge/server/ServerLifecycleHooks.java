// Stand-in for the host (NeoForge), not the real class: only the members that the mod's code calls.
package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleHooks {
	private static MinecraftServer currentServer;

	private ServerLifecycleHooks() {
	}

	public static MinecraftServer getCurrentServer() {
		return currentServer;
	}

	/**
	 * Called by the server as it starts.
	 */
	public static void handleServerAboutToStart(MinecraftServer server) {
		// Here this only records the server; NeoForge's hook also posts ServerAboutToStartEvent.
		currentServer = server;
	}

	/**
	 * Called by the server once it has stopped.
	 */
	public static void handleServerStopped(MinecraftServer server) {
		if (currentServer == server)
			currentServer = null;
	}
}

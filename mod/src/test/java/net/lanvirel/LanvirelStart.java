package net.lanvirel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;

/** Starts the mod once per test run, the way the example does, and hands out fresh stand-in servers. */
public final class LanvirelStart {
	public static final ModLoader LOADER = ModLoader.load(LanvirelMod.class, Dist.CLIENT);

	private LanvirelStart() {
	}

	/** A new server with its levels; the mod is loaded first. */
	public static MinecraftServer server() {
		return new MinecraftServer();
	}

	/**
	 * The client plays as this player: its player has the player's UUID, in a client level of the player's dimension,
	 * so it gets what the server sends the player, and what it sends comes from the player. {@link #disconnect} ends it.
	 */
	public static LocalPlayer connect(ServerPlayer player) {
		Minecraft client = Minecraft.getInstance();
		client.level = new ClientLevel(player.level().dimension());
		client.player = new LocalPlayer(client.level);
		client.player.setUUID(player.getUUID());
		return client.player;
	}

	public static void disconnect() {
		Minecraft.getInstance().player = null;
		Minecraft.getInstance().level = null;
	}
}

// Stand-in for the host (NeoForge), not the real class: only the members that the mod's code calls.
package net.neoforged.neoforge.network;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class PacketDistributor {
	private PacketDistributor() {
	}

	public static void sendToPlayersInDimension(ServerLevel level, CustomPacketPayload payload, CustomPacketPayload... payloads) {
		for (ServerPlayer player : level.players())
			sendToPlayer(player, payload, payloads);
	}

	/**
	 * Every player of the running server.
	 */
	public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... payloads) {
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		if (server == null)
			return;
		for (ServerLevel level : server.getAllLevels())
			sendToPlayersInDimension(level, payload, payloads);
	}

	/**
	 * To the client whose player is this player (the one client here, when its player has that UUID), handled on the
	 * client's thread with the client's player then (a respawn gives the client a new one), if it still has that UUID.
	 */
	public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
		// Reaches only this process's own client, with no connection; NeoForge sends the payloads
		// through the player's network connection whatever client this process holds.
		Minecraft client = Minecraft.getInstance();
		Supplier<LocalPlayer> receiver = () -> client.player != null && client.player.getUUID().equals(player.getUUID()) ? client.player : null;
		if (receiver.get() == null)
			return;
		PayloadRegistrar.deliver(payload, PacketFlow.CLIENTBOUND, client::execute, receiver);
		for (CustomPacketPayload other : payloads)
			PayloadRegistrar.deliver(other, PacketFlow.CLIENTBOUND, client::execute, receiver);
	}
}

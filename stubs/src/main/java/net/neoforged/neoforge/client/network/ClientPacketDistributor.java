// Stand-in for the host (NeoForge), not the real class: only the members that the mod's code calls.
package net.neoforged.neoforge.client.network;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class ClientPacketDistributor {
	private ClientPacketDistributor() {
	}

	/**
	 * To the running server, handled on its thread with the server player of the client's player (by UUID); none
	 * when there is no server or the client's player is not on it.
	 */
	public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		LocalPlayer sender = Minecraft.getInstance().player;
		ServerPlayer player = server == null || sender == null ? null : server.getPlayerList().getPlayer(sender.getUUID());
		// NeoForge instead sends it over the client's connection, so a remote server receives it
		// too.
		if (player == null)
			return;
		PayloadRegistrar.deliver(payload, PacketFlow.SERVERBOUND, server, () -> player);
		for (CustomPacketPayload other : payloads)
			PayloadRegistrar.deliver(other, PacketFlow.SERVERBOUND, server, () -> player);
	}
}

// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.server.network;

import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
	public final ServerPlayer player;

	public ServerGamePacketListenerImpl(ServerPlayer player) {
		this.player = player;
	}

	// the player is moved and its client told of the new place at once
	public void teleport(double x, double y, double z, float yRot, float xRot) {
		this.player.snapTo(x, y, z, yRot, xRot);
		this.player.sendPositionToClient();
	}
}

// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.server.network;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Input;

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

	// the movement input from the player's client: kept as its last, and its sneak key holds the player's shift key down
	public void handlePlayerInput(Input input) {
		this.player.setLastClientInput(input);
		this.player.setShiftKeyDown(input.shift());
	}
}

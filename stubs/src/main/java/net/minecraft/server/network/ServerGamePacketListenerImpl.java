// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.server.network;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.item.ItemStack;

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
		// Here the input is applied on the caller's thread, whereas the host's handler first moves
		// packet handling onto the server thread.
		this.player.setLastClientInput(input);
		this.player.setShiftKeyDown(input.shift());
	}

	// the swap-hands key of the player's client: the main and off hand stacks change places and a use ends; not for a
	// spectator (NeoForge's swap event is not posted here: the mod has no listener)
	public void handleSwapHands() {
		if (this.player.isSpectator())
			return;
		ItemStack offhand = this.player.getItemInHand(InteractionHand.OFF_HAND);
		this.player.setItemInHand(InteractionHand.OFF_HAND, this.player.getItemInHand(InteractionHand.MAIN_HAND));
		this.player.setItemInHand(InteractionHand.MAIN_HAND, offhand);
		this.player.stopUsingItem();
	}

	// the player's client closed its open menu: the player's open menu closes if it is that one
	public void handleContainerClose(int containerId) {
		if (this.player.containerMenu.containerId == containerId)
			this.player.doCloseContainer();
	}
}

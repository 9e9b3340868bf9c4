// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members through which the host reaches the mod's code.
package net.minecraft.client.multiplayer;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class MultiPlayerGameMode {
	private final Minecraft minecraft;

	public MultiPlayerGameMode(Minecraft minecraft) {
		this.minecraft = minecraft;
	}

	// the user's use key: the use goes to the server, and the client uses the item on its own player at once (its
	// prediction), unless it is a spectator or the item cools down
	public InteractionResult useItem(Player player, InteractionHand hand) {
		if (player.isSpectator())
			return InteractionResult.PASS;
		this.toServer(served -> {
			ItemStack stack = served.getItemInHand(hand);
			if (!stack.isEmpty())
				served.gameMode.useItem(served, served.level(), stack, hand);
		});
		ItemStack stack = player.getItemInHand(hand);
		if (player.getCooldowns().isOnCooldown(stack))
			return InteractionResult.PASS;
		return stack.getItem().use(this.minecraft.level, player, hand);
	}

	// the use key let go: the server's player lets go too
	public void releaseUsingItem(Player player) {
		this.toServer(ServerPlayer::releaseUsingItem);
		player.releaseUsingItem();
	}

	// what the client sends, handled on the server's thread with the server player of the client's player (by UUID)
	private void toServer(Consumer<ServerPlayer> handler) {
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		ServerPlayer player = server == null || this.minecraft.player == null ? null : server.getPlayerList().getPlayer(this.minecraft.player.getUUID());
		if (player != null)
			server.execute(() -> handler.accept(player));
	}
}

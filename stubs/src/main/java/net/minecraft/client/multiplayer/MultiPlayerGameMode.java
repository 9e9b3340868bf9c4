// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members through which the host reaches the mod's code.
package net.minecraft.client.multiplayer;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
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

	// the user's use key on a block: the use goes to the server, and the client uses the item on the block at once, as
	// the server will (no block here has a use of its own)
	public InteractionResult useItemOn(Player player, InteractionHand hand, BlockHitResult hitResult) {
		// The real game mode first lets the targeted block react to the use, unless the player
		// sneaks with an item in hand, and only then uses the item.
		this.toServer(served -> served.gameMode.useItemOn(served, served.level(), served.getItemInHand(hand), hand, hitResult));
		ItemStack stack = player.getItemInHand(hand);
		if (player.isSpectator() || stack.isEmpty() || player.getCooldowns().isOnCooldown(stack))
			return InteractionResult.PASS;
		return stack.getItem().useOn(new UseOnContext(this.minecraft.level, player, hand, stack, hitResult));
	}

	// the user's attack key on a block: it breaks at once (there is no mining time here) on the server, and on the
	// client's own level when that holds it
	public boolean startDestroyBlock(BlockPos pos, Direction face) {
		// In survival the real game mode builds up destroy progress over ticks; only creative
		// breaks a block at once.
		this.toServer(served -> served.gameMode.destroyBlock(pos));
		return this.destroyBlock(pos);
	}

	// the client's own half of a break: the block gives way on its level (never harvested: drops are the server's); none
	// for a spectator or in adventure, as on the server
	public boolean destroyBlock(BlockPos pos) {
		Level level = this.minecraft.level;
		BlockState state = level.getBlockState(pos);
		// Adventure mode never breaks here; the real game mode lets an adventure player break
		// blocks the held item's can-break rule allows.
		if (this.minecraft.player.isSpectator() || this.minecraft.player.gameMode() == GameType.ADVENTURE || state.isAir())
			return false;
		return state.getBlock().onDestroyedByPlayer(state, level, pos, this.minecraft.player, false, state.getFluidState());
	}

	// the user's attack key on an entity: the server's player attacks the server's entity of that id, and the client's
	// player its copy (not a spectator); then the player swings its main hand, on the client and on the server
	public void attack(Player player, Entity target) {
		int id = target.getId();
		this.toServer(served -> {
			Entity entity = served.level().getEntity(id);
			if (entity != null && entity != served && !served.isSpectator())
				served.attack(entity);
			served.swing(InteractionHand.MAIN_HAND);
		});
		if (!player.isSpectator())
			player.attack(target);
		player.swing(InteractionHand.MAIN_HAND);
	}

	// the user's use key on an entity (its copy, or a part of it), at the point looked at, taken from the entity's
	// position: the server's player interacts with the server's entity of that id, and the client's player with its copy
	// at once (not a spectator)
	public InteractionResult interact(Player player, EntityHitResult hitResult, InteractionHand hand) {
		Entity target = hitResult.getEntity();
		int id = target.getId();
		Vec3 location = hitResult.getLocation().subtract(target.position());
		this.toServer(served -> {
			Entity entity = served.level().getEntity(id);
			if (entity != null)
				served.gameMode.interact(served, entity, hand, location);
		});
		// Calls the entity directly; the real game mode goes through the player's interactOn,
		// which also tries the held item on a living target.
		return player.isSpectator() ? InteractionResult.PASS : target.interact(player, hand, location);
	}

	// a click in the open container screen: a click for another menu than the client's open one is ignored; the client
	// applies it to its own open menu and sends it; the server applies it to its player's open menu if that is the one clicked
	public void handleInventoryMouseClick(int containerId, int slotId, int button, ClickType clickType, Player player) {
		if (player.containerMenu.containerId != containerId)
			return;
		this.toServer(served -> {
			if (served.containerMenu.containerId == containerId)
				served.containerMenu.clicked(slotId, button, clickType, served);
		});
		player.containerMenu.clicked(slotId, button, clickType, player);
	}

	// what the client sends, handled on the server's thread with the server player of the client's player (by UUID)
	public void toServer(Consumer<ServerPlayer> handler) {
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		ServerPlayer player = server == null || this.minecraft.player == null ? null : server.getPlayerList().getPlayer(this.minecraft.player.getUUID());
		if (player != null)
			server.execute(() -> handler.accept(player));
	}
}

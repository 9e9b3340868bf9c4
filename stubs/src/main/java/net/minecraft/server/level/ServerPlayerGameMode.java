// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members through which the host reaches the mod's code.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class ServerPlayerGameMode {
	private final ServerPlayer player;

	public ServerPlayerGameMode(ServerPlayer player) {
		this.player = player;
	}

	// a use that the player's client sends: none for a spectator or while the item cools down; else the item's use runs
	// (it may start using the item)
	public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
		if (player.isSpectator() || player.getCooldowns().isOnCooldown(stack))
			return InteractionResult.PASS;
		return stack.getItem().use(level, player, hand);
	}

	// a use on an entity that the player's client sends, at a point taken from the entity's position: none for a
	// spectator; else the entity's interaction runs (a mob's mobInteract; a part hands it to its parent). No item of the
	// mod has a use on an entity of its own
	public InteractionResult interact(ServerPlayer player, Entity entity, InteractionHand hand, Vec3 location) {
		if (player.isSpectator())
			return InteractionResult.PASS;
		return entity.interact(player, hand, location);
	}

	// a use on a block that the player's client sends: none for a spectator, with an empty hand or while the item cools
	// down; else the item's use on the block runs (no block here has a use of its own)
	public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hitResult) {
		if (player.isSpectator() || stack.isEmpty() || player.getCooldowns().isOnCooldown(stack))
			return InteractionResult.PASS;
		return stack.getItem().useOn(new UseOnContext(level, player, hand, stack, hitResult));
	}

	// a block that the player's client breaks: none for a spectator or in adventure; the block gives way through
	// NeoForge's onDestroyedByPlayer, harvested (not by a creative player) when it needs no tool or the held item is the
	// right one; no loot tables are loaded, so it drops nothing
	public boolean destroyBlock(BlockPos pos) {
		Level level = this.player.level();
		BlockState state = level.getBlockState(pos);
		if (this.player.isSpectator() || this.player.gameMode() == GameType.ADVENTURE || state.isAir())
			return false;
		ItemStack tool = this.player.getMainHandItem();
		boolean harvest = !this.player.isCreative() && (!state.requiresCorrectToolForDrops() || tool.getItem().isCorrectToolForDrops(tool, state));
		// The host also posts NeoForge's block break event and calls the held item's mineBlock,
		// which wears tools down; here the held tool takes no damage.
		return state.getBlock().onDestroyedByPlayer(state, level, pos, this.player, harvest, state.getFluidState());
	}
}

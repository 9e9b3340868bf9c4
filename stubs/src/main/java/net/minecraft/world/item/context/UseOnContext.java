// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public class UseOnContext {
	private final Player player;
	private final InteractionHand hand;
	private final BlockHitResult hitResult;
	private final Level level;
	private final ItemStack itemStack;

	/**
	 * Public here; the game's matching constructor is protected, and its public one takes the
	 * level and item from the player.
	 */
	public UseOnContext(Level level, Player player, InteractionHand hand, ItemStack itemStack, BlockHitResult hitResult) {
		this.player = player;
		this.hand = hand;
		this.hitResult = hitResult;
		this.level = level;
		this.itemStack = itemStack;
	}

	public BlockPos getClickedPos() {
		return this.hitResult.getBlockPos();
	}

	public ItemStack getItemInHand() {
		return this.itemStack;
	}

	public Player getPlayer() {
		return this.player;
	}

	public Level getLevel() {
		return this.level;
	}
}

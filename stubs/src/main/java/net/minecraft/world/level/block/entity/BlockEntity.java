// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockEntity {
	protected final BlockPos worldPosition;
	private BlockState blockState;
	protected Level level;
	private boolean removed;

	/**
	 * No block-entity type is passed, unlike Minecraft's constructor, which takes one first.
	 */
	protected BlockEntity(BlockPos pos, BlockState state) {
		this.worldPosition = pos.immutable();
		this.blockState = state;
	}

	public BlockState getBlockState() {
		return this.blockState;
	}

	public boolean isRemoved() {
		return this.removed;
	}

	public void setRemoved() {
		this.removed = true;
	}
}

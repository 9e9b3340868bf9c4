// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BaseContainerBlockEntity extends BlockEntity implements Container {
	/**
	 * Takes no block-entity type, unlike Minecraft's constructor.
	 */
	protected BaseContainerBlockEntity(BlockPos pos, BlockState state) {
		super(pos, state);
	}
}

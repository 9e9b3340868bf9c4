// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.level.block.state;

import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
	private final Block block;

	public BlockState(Block block) {
		this.block = block;
	}

	public Block getBlock() {
		return this.block;
	}

	public boolean is(Block block) {
		return this.block == block;
	}

	public boolean is(TagKey<Block> tag) {
		// no block tags are loaded
		return false;
	}

	public boolean isAir() {
		return this.block.isAir();
	}

	public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
		return this.block.hasCollision() ? Shapes.block() : Shapes.empty();
	}

	public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
		return this.getCollisionShape(level, pos, CollisionContext.empty());
	}

	public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
		return this.block.hasCollision();
	}

	public float getDestroySpeed(BlockGetter level, BlockPos pos) {
		return this.block.destroyTime();
	}

	public void onExplosionHit(ServerLevel level, BlockPos pos, Explosion explosion, BiConsumer<ItemStack, BlockPos> dropConsumer) {
		// the block is blown away; what it drops is not worked out (no loot tables are loaded)
		if (!this.isAir() && explosion.getBlockInteraction() != Explosion.BlockInteraction.TRIGGER_BLOCK && explosion.getBlockInteraction() != Explosion.BlockInteraction.KEEP)
			level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
	}

	public FluidState getFluidState() {
		return FluidState.EMPTY;
	}

	@Override
	public String toString() {
		return "Block{" + this.block + "}";
	}
}

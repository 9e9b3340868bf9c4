/*
 * A block that runs BlockOfEntropyMatrixOnTickUpdateProcedure every 10 game ticks on the server.
 * It schedules a tick when placed, and each tick schedules the next one. Its nested BlockItem
 * reads the registered block at construction, so the block must be registered before the item.
 */
package net.lanvirel.block;

import net.lanvirel.init.LanvirelModBlocks;
import net.lanvirel.procedures.BlockOfEntropyMatrixOnTickUpdateProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class BlockOfEntropyMatrixBlock extends Block {
	public BlockOfEntropyMatrixBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}

	@Override
	protected void onPlace(BlockState blockstate, Level world, BlockPos pos, BlockState oldState, boolean moving) {
		super.onPlace(blockstate, world, pos, oldState, moving);
		// Starts the loop; without this first schedule, tick would never run for a newly placed
		// block.
		world.scheduleTick(pos, this, 10);
	}

	@Override
	protected void tick(BlockState blockstate, ServerLevel world, BlockPos pos, RandomSource random) {
		super.tick(blockstate, world, pos, random);
		// The procedure receives the block's integer coordinates, not the BlockPos itself.
		BlockOfEntropyMatrixOnTickUpdateProcedure.execute(world, pos.getX(), pos.getY(), pos.getZ());
		// Reschedules 10 ticks ahead, so the procedure runs 10, 20, 30 and so on ticks after
		// placement for as long as the loop goes on.
		world.scheduleTick(pos, this, 10);
	}

	public static class Item extends BlockItem {
		public Item(net.minecraft.world.item.Item.Properties properties) {
			super(LanvirelModBlocks.BLOCK_OF_ENTROPY_MATRIX.get(), properties);
		}
	}
}

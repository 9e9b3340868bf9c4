/*
 * A block with no item class of its own that calls MobTrophyBlockDestroyedByPlayerProcedure, with
 * no arguments, whenever a player destroys it.
 */
package net.lanvirel.block;

import net.lanvirel.procedures.MobTrophyBlockDestroyedByPlayerProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class MobTrophyBlock extends Block {
	public MobTrophyBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}

	@Override
	public boolean onDestroyedByPlayer(BlockState blockstate, Level world, BlockPos pos, Player entity, boolean willHarvest, FluidState fluid) {
		// The default removal runs first and its result is returned unchanged, so the procedure
		// runs whatever that result is and never changes the answer.
		boolean retval = super.onDestroyedByPlayer(blockstate, world, pos, entity, willHarvest, fluid);
		MobTrophyBlockDestroyedByPlayerProcedure.execute();
		return retval;
	}
}

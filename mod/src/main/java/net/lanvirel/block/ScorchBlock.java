/*
 * A block that passes each entity inside it, together with the level, to
 * ScorchEntityCollidesInTheBlockProcedure. There is no item class here.
 */
package net.lanvirel.block;

import net.lanvirel.procedures.ScorchEntityCollidesInTheBlockProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class ScorchBlock extends Block {
	public ScorchBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}

	@Override
	protected void entityInside(BlockState blockstate, Level world, BlockPos pos, Entity entity, InsideBlockEffectApplier insideBlockEffectApplier, boolean intersects) {
		// The default handling runs first, so the procedure adds to Block's own response to an
		// entity inside rather than replacing it; the position is not passed on.
		super.entityInside(blockstate, world, pos, entity, insideBlockEffectApplier, intersects);
		ScorchEntityCollidesInTheBlockProcedure.execute(world, entity);
	}
}

// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.level.levelgen.feature.treedecorators;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;

public class TrunkVineDecorator extends TreeDecorator {
	public static final TrunkVineDecorator INSTANCE = new TrunkVineDecorator();
	public static final MapCodec<TrunkVineDecorator> CODEC = MapCodec.unit(() -> INSTANCE);
	public static final TreeDecoratorType<TrunkVineDecorator> TYPE = new TreeDecoratorType<>(CODEC);

	@Override
	protected TreeDecoratorType<?> type() {
		return TYPE;
	}

	// each free side of each log gets a vine two times in three
	@Override
	public void place(TreeDecorator.Context context) {
		for (BlockPos log : context.logs())
			for (Direction direction : Direction.Plane.HORIZONTAL)
				if (context.random().nextInt(3) > 0 && context.isAir(log.relative(direction)))
					context.setBlock(log.relative(direction), Blocks.VINE.defaultBlockState());
	}
}

// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.level.levelgen.feature.treedecorators;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;

public class LeaveVineDecorator extends TreeDecorator {
	public static final MapCodec<LeaveVineDecorator> CODEC = Codec.FLOAT.fieldOf("probability").xmap(LeaveVineDecorator::new, decorator -> decorator.probability);
	public static final TreeDecoratorType<LeaveVineDecorator> TYPE = new TreeDecoratorType<>(CODEC);
	private final float probability;

	public LeaveVineDecorator(float probability) {
		this.probability = probability;
	}

	@Override
	protected TreeDecoratorType<?> type() {
		return TYPE;
	}

	// each free side of each leaf gets a vine at the given chance
	@Override
	public void place(TreeDecorator.Context context) {
		for (BlockPos leaf : context.leaves())
			for (Direction direction : Direction.Plane.HORIZONTAL)
				if (context.random().nextFloat() < this.probability && context.isAir(leaf.relative(direction)))
					context.setBlock(leaf.relative(direction), Blocks.VINE.defaultBlockState());
	}
}

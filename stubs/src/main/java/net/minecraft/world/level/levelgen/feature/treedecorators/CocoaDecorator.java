// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.level.levelgen.feature.treedecorators;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;

public class CocoaDecorator extends TreeDecorator {
	public static final MapCodec<CocoaDecorator> CODEC = Codec.FLOAT.fieldOf("probability").xmap(CocoaDecorator::new, decorator -> decorator.probability);
	public static final TreeDecoratorType<CocoaDecorator> TYPE = new TreeDecoratorType<>(CODEC);
	private final float probability;

	public CocoaDecorator(float probability) {
		this.probability = probability;
	}

	@Override
	protected TreeDecoratorType<?> type() {
		return TYPE;
	}

	// at the given chance for the tree, each free side of the lowest three logs gets a pod one time in four
	@Override
	public void place(TreeDecorator.Context context) {
		if (context.logs().isEmpty() || context.random().nextFloat() >= this.probability)
			return;
		int baseY = context.logs().get(0).getY();
		for (BlockPos log : context.logs())
			if (log.getY() - baseY <= 2)
				for (Direction direction : Direction.Plane.HORIZONTAL)
					if (context.random().nextFloat() <= 0.25F && context.isAir(log.relative(direction)))
						context.setBlock(log.relative(direction), Blocks.COCOA.defaultBlockState());
	}
}

// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.level.levelgen.feature.treedecorators;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;

public abstract class TreeDecorator {
	protected abstract TreeDecoratorType<?> type();

	public abstract void place(TreeDecorator.Context context);

	/**
	 * The grown tree handed to a decorator: its logs from the lowest up, its leaves, and the level it stands in.
	 */
	public static final class Context {
		private final WorldGenLevel level;
		private final RandomSource random;
		private final List<BlockPos> logs;
		private final List<BlockPos> leaves;

		public Context(WorldGenLevel level, RandomSource random, List<BlockPos> logs, List<BlockPos> leaves) {
			this.level = level;
			this.random = random;
			this.logs = logs;
			this.leaves = leaves;
		}

		public void setBlock(BlockPos pos, BlockState state) {
			this.level.setBlock(pos, state, 19);
		}

		public boolean isAir(BlockPos pos) {
			return this.level.isEmptyBlock(pos);
		}

		public RandomSource random() {
			return this.random;
		}

		public List<BlockPos> logs() {
			return this.logs;
		}

		public List<BlockPos> leaves() {
			return this.leaves;
		}
	}
}

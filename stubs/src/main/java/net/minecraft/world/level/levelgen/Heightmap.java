// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;

import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
	public enum Types {
		WORLD_SURFACE_WG(s -> !s.isAir()),
		WORLD_SURFACE(s -> !s.isAir()),
		OCEAN_FLOOR_WG(s -> s.getBlock().hasCollision()),
		OCEAN_FLOOR(s -> s.getBlock().hasCollision()),
		/**
		 * Ignores fluids, unlike Minecraft, where a block holding fluid also blocks motion.
		 */
		MOTION_BLOCKING(s -> s.getBlock().hasCollision()),
		MOTION_BLOCKING_NO_LEAVES(s -> s.getBlock().hasCollision() && !(s.getBlock() instanceof LeavesBlock));

		private final Predicate<BlockState> isOpaque;

		Types(Predicate<BlockState> isOpaque) {
			this.isOpaque = isOpaque;
		}

		public boolean isOpaque(BlockState state) {
			return this.isOpaque.test(state);
		}
	}
}

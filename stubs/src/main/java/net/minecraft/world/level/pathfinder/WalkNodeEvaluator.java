// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;

public class WalkNodeEvaluator {
	/**
	 * Only collision counts here; the game also weighs fluids, doors, fences and danger.
	 */
	public static PathType getPathTypeStatic(Mob mob, BlockPos pos) {
		// walkable: an open space with a solid block below
		if (mob.level().getBlockState(pos).getBlock().hasCollision())
			return PathType.BLOCKED;
		return mob.level().getBlockState(pos.below()).getBlock().hasCollision() ? PathType.WALKABLE : PathType.OPEN;
	}
}

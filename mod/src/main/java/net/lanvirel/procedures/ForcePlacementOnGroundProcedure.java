/*
 * Checks whether the block directly below x, y, z is not empty, after BlockPos.containing floors
 * the coordinates to a block.
 */
package net.lanvirel.procedures;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;

public class ForcePlacementOnGroundProcedure {
	public static boolean execute(LevelAccessor world, double x, double y, double z) {
		// True when the position stands on a block, false over an empty space.
		return !world.isEmptyBlock(BlockPos.containing(x, y - 1, z));
	}
}

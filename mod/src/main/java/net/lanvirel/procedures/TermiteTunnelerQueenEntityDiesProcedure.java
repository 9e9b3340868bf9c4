/*
 * When the queen dies, the server spawns three termite workers at the block containing the given
 * position; the client spawns nothing.
 */
package net.lanvirel.procedures;

import net.lanvirel.init.LanvirelModEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.LevelAccessor;

public class TermiteTunnelerQueenEntityDiesProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// The queen's last brood: three workers hatch where she dies.
		if (world instanceof ServerLevel _level) {
			// All three spawn on the same block. The count is fixed and ignores how many workers
			// are already nearby, unlike the cap in the queen's per-tick laying.
			for (int index0 = 0; index0 < 3; index0++) {
				LanvirelModEntities.TERMITE_TUNNELER_WORKER.get().spawn(_level, BlockPos.containing(x, y, z), EntitySpawnReason.MOB_SUMMONED);
			}
		}
	}
}

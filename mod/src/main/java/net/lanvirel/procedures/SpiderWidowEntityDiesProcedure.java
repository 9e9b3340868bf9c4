/*
 * When the widow dies, the server spawns two brood spiders on the same block, the one containing
 * the given position; the client spawns nothing.
 */
package net.lanvirel.procedures;

import net.lanvirel.init.LanvirelModEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.LevelAccessor;

public class SpiderWidowEntityDiesProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z) {
		// Two brood spiders burst from the dead widow.
		if (world instanceof ServerLevel _level) {
			for (int index0 = 0; index0 < 2; index0++) {
				LanvirelModEntities.SPIDER_BROOD.get().spawn(_level, BlockPos.containing(x, y, z), EntitySpawnReason.MOB_SUMMONED);
			}
		}
	}
}

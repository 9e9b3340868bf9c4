/*
 * While the queen is alive on the server, she lays one worker at her position every 600 ticks,
 * unless enough workers are already close by.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.TermiteTunnelerWorkerEntity;
import net.lanvirel.init.LanvirelModEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class TermiteTunnelerQueenOnEntityTickUpdateProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// Every 600 ticks the queen lays a worker, as long as fewer than 4 workers are within 16
		// blocks.
		if (world instanceof ServerLevel _level && entity.tickCount % 600 == 0) {
			// A box with equal corners has zero size at the queen's position; inflate(16) extends
			// it 16 blocks each way, which gives a 32-block cube.
			final Vec3 _center = new Vec3(x, y, z);
			// Workers from any source count toward the cap: with 3 nearby a fourth is laid, with 4
			// none is. The check points are ticks 600, 1200, 1800 and so on.
			if (world.getEntitiesOfClass(TermiteTunnelerWorkerEntity.class, new AABB(_center, _center).inflate(16), e -> true).size() < 4) {
				LanvirelModEntities.TERMITE_TUNNELER_WORKER.get().spawn(_level, BlockPos.containing(x, y, z), EntitySpawnReason.MOB_SUMMONED);
			}
		}
	}
}

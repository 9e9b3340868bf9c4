/*
 * On a server-side hit, a widow whose synced snatcher counter is below 3 has a 1-in-5 chance to
 * raise the counter by one and spawn a brood spider at the given position.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.SpiderSnatcherEntity;
import net.lanvirel.init.LanvirelModEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.LevelAccessor;

public class SpiderWidowEntityIsHurtProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// One hit in five releases a brood spider, up to 3 over the widow's life.
		if (world instanceof ServerLevel _level && entity instanceof SpiderSnatcherEntity _widow && _widow.getEntityData().get(SpiderSnatcherEntity.DATA_snatcher_limit) < 3
				&& Mth.nextInt(RandomSource.create(), 1, 5) == 1) {
			// The counter counts upward, and the cap comes from the check above. If it starts at
			// 0, the spawns stop after three: 0 → 1 → 2 → 3, and 3 fails the check.
			_widow.getEntityData().set(SpiderSnatcherEntity.DATA_snatcher_limit, _widow.getEntityData().get(SpiderSnatcherEntity.DATA_snatcher_limit) + 1);
			LanvirelModEntities.SPIDER_BROOD.get().spawn(_level, BlockPos.containing(x, y, z), EntitySpawnReason.MOB_SUMMONED);
		}
	}
}

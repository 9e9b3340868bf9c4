/*
 * On a server-side hit, a spider moth that still has larva calls left has a 1-in-5 chance to spend
 * one and spawn a summoned larva at the given position.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.SpiderMothEntity;
import net.lanvirel.init.LanvirelModEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.LevelAccessor;

public class SpiderMothDwellerEntityIsHurtProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// One hit in five calls a summoned larva while the moth limit lasts.
		if (world instanceof ServerLevel _level && entity instanceof SpiderMothEntity _moth && _moth.getEntityData().get(SpiderMothEntity.DATA_moth_limit) > 0
				&& Mth.nextInt(RandomSource.create(), 1, 5) == 1) {
			// The counter drops before the spawn. Starting from the 3 set at first spawn, three
			// successful rolls take it 3 → 2 → 1 → 0, and then the check above fails for every
			// later hit.
			_moth.getEntityData().set(SpiderMothEntity.DATA_moth_limit, _moth.getEntityData().get(SpiderMothEntity.DATA_moth_limit) - 1);
			LanvirelModEntities.SPIDER_MOTH_SUMMON_LARVAE.get().spawn(_level, BlockPos.containing(x, y, z), EntitySpawnReason.MOB_SUMMONED);
		}
	}
}

/*
 * Sets the voidlasher summon's synced attack string and timer when it first spawns. The values
 * match the no-target branch of its tick procedure, so the first cycle is an idle one.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.TormentorVoidlasherSummonEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class TormentorVoidlasherSummonOnInitialEntitySpawnProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// The summon starts idle and picks its first attack after 100 ticks.
		if (entity instanceof TormentorVoidlasherSummonEntity _datEntSet) {
			_datEntSet.getEntityData().set(TormentorVoidlasherSummonEntity.DATA_currentattack, "none");
			_datEntSet.getEntityData().set(TormentorVoidlasherSummonEntity.DATA_attacktimer, 100);
		}
	}
}

/*
 * Sets the voidlasher's synced attack string and timer when it spawns. The summon variant is given
 * the same two values, so both begin with the same idle wait.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.SpiderMothDwellerEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class VoidlasherSpawnProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// The voidlasher starts idle and picks its first attack after 100 ticks.
		if (entity instanceof SpiderMothDwellerEntity _datEntSet) {
			_datEntSet.getEntityData().set(SpiderMothDwellerEntity.DATA_currentattack, "none");
			_datEntSet.getEntityData().set(SpiderMothDwellerEntity.DATA_attacktimer, 100);
		}
	}
}

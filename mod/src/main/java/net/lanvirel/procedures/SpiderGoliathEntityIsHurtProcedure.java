/*
 * When hurt, sets the goliath's synced DATA_attackingtime to 100 and restarts the count even if
 * time remained. The goliath tick procedure counts it down.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.SpiderGoliathEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class SpiderGoliathEntityIsHurtProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// A hit enrages the goliath for 100 ticks.
		if (entity instanceof SpiderGoliathEntity _datEntSetI)
			_datEntSetI.getEntityData().set(SpiderGoliathEntity.DATA_attackingtime, 100);
	}
}

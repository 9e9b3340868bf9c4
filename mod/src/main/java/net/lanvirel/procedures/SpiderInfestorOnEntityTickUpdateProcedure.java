/*
 * Each tick, updates the infestor's synced prowl flag and hiding counter from whether it has an
 * attack target, then sets sprinting from the counter.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.SpiderInfestorEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.LevelAccessor;

public class SpiderInfestorOnEntityTickUpdateProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		if (!(entity instanceof SpiderInfestorEntity _infestor))
			return;
		// With a target the infestor is on the prowl and its hiding time starts over. Without one
		// it counts hiding time, and after 100 ticks digs in (sprinting selects digging).
		if ((entity instanceof Mob _mobTarget ? _mobTarget.getTarget() : null) != null) {
			_infestor.getEntityData().set(SpiderInfestorEntity.DATA_ontheprowl, 1);
			_infestor.getEntityData().set(SpiderInfestorEntity.DATA_timehiding, 0);
		} else {
			_infestor.getEntityData().set(SpiderInfestorEntity.DATA_ontheprowl, 0);
			// The counter has no cap and keeps growing as long as the infestor has no target.
			_infestor.getEntityData().set(SpiderInfestorEntity.DATA_timehiding, _infestor.getEntityData().get(SpiderInfestorEntity.DATA_timehiding) + 1);
		}
		// The test is strictly greater than 100, so digging starts on the 101st targetless tick in
		// a row. After 100 ticks the count is only 100, which is not enough.
		entity.setSprinting(_infestor.getEntityData().get(SpiderInfestorEntity.DATA_timehiding) > 100);
	}
}

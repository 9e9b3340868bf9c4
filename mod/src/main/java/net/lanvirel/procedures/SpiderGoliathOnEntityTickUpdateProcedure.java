/*
 * Each tick, counts down the goliath's synced rage timer and sets its sprint flag from the rage or
 * an attack target.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.SpiderGoliathEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.LevelAccessor;

public class SpiderGoliathOnEntityTickUpdateProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		if (!(entity instanceof SpiderGoliathEntity _goliath))
			return;
		// The rage counts down one per tick; the goliath charges while enraged or hunting.
		int attackingtime = _goliath.getEntityData().get(SpiderGoliathEntity.DATA_attackingtime);
		if (attackingtime > 0)
			_goliath.getEntityData().set(SpiderGoliathEntity.DATA_attackingtime, attackingtime - 1);
		// Sprinting uses the value read before the decrement. A timer of 1 still sprints this
		// tick, and sprinting stops the next tick unless the goliath has a target.
		entity.setSprinting(attackingtime > 0 || (entity instanceof Mob _mobTarget ? _mobTarget.getTarget() : null) != null);
	}
}

/*
 * When hurt, resets the infestor's synced hiding time to zero and turns sprinting off.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.SpiderInfestorEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class SpiderInfestorEntityIsHurtProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// A hit drives the infestor out of hiding.
		if (entity instanceof SpiderInfestorEntity _datEntSetI)
			_datEntSetI.getEntityData().set(SpiderInfestorEntity.DATA_timehiding, 0);
		// Sprinting is cleared at once instead of waiting for the tick procedure, which would also
		// see a hiding time of 0.
		entity.setSprinting(false);
	}
}

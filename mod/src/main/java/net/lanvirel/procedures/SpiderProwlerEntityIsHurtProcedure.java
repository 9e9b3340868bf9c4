/*
 * On each hit, sets the prowler's synced on-the-prowl value to 1 and turns sprinting on; nothing
 * in this procedure ever clears either one.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.SpiderProwlerEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class SpiderProwlerEntityIsHurtProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// A hit sends the prowler on the prowl.
		if (entity instanceof SpiderProwlerEntity _datEntSetI)
			_datEntSetI.getEntityData().set(SpiderProwlerEntity.DATA_ontheprowl, 1);
		// Sprinting is switched on for whatever entity is passed, whether or not it is a prowler.
		entity.setSprinting(true);
	}
}

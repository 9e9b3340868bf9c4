/*
 * When hurt, turns on the larva's sprint flag. Its tick procedure later sets the flag from its
 * target again.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class SpiderLarvaeEntityIsHurtProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// A hit sends the larva scurrying.
		entity.setSprinting(true);
	}
}

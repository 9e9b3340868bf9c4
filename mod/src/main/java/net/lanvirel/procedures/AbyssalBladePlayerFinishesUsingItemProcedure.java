/*
 * Writes 5 into the entity's persisted "ringspin" value and ignores a null entity.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;

public class AbyssalBladePlayerFinishesUsingItemProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		entity.getPersistentData().putDouble("ringspin", 5);
	}
}

/*
 * Resets the entity's persistent "slingtime" value to 0; a null entity is ignored.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;

public class SlingWebPlayerFinishesUsingItemProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		entity.getPersistentData().putDouble("slingtime", 0);
	}
}

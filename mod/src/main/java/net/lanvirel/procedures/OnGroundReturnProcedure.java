/*
 * Returns whether the entity is on the ground, or false when the entity is null.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;

public class OnGroundReturnProcedure {
	public static boolean execute(Entity entity) {
		if (entity == null)
			return false;
		return entity.onGround();
	}
}

/*
 * Returns true when the entity has at least one passenger, and false for null.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;

public class IsBeingRiddenProcedure {
	public static boolean execute(Entity entity) {
		if (entity == null)
			return false;
		return (entity.isVehicle());
	}
}

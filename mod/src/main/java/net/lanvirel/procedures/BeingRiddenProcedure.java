/*
 * Returns true only when the entity currently has no passengers.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;

public class BeingRiddenProcedure {
	public static boolean execute(Entity entity) {
		if (entity == null)
			return false;
		return (entity.isVehicle() == false);
	}
}

/*
 * Condition check that gives true while the entity carries no passengers, and false for a null
 * entity.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;

public class CheckOwnRideProcedure {
	public static boolean execute(Entity entity) {
		if (entity == null)
			return false;
		// The goal only runs while nobody is riding the moth.
		return !entity.isVehicle();
	}
}

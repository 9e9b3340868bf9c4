/*
 * Reports whether an entity is not sprinting, and gives false for a null entity.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;

public class ReturnNoSprintProcedure {
	public static boolean execute(Entity entity) {
		if (entity == null)
			return false;
		return !entity.isSprinting();
	}
}

/*
 * Sets the entity's persistent usingff flag to false, undoing the right-click procedure's true.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;

public class FormicFireblasterOnPlayerStoppedUsingProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		entity.getPersistentData().putBoolean("usingff", false);
	}
}

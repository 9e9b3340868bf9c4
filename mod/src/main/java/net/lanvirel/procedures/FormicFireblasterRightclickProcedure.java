/*
 * Sets the entity's persistent usingff flag to true; the stopped-using procedure resets it.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;

public class FormicFireblasterRightclickProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		entity.getPersistentData().putBoolean("usingff", true);
	}
}

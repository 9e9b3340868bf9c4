/*
 * Clears the usingff flag in the entity's persistent data by storing false.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;

public class HypnoticHellblasterRightClickedProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		entity.getPersistentData().putBoolean("usingff", false);
	}
}

/*
 * Writes a climbradius of 1.5 to persistent data once, when the entity first spawns, whatever its
 * type.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;

public class MantisMutilatorOnInitialEntitySpawnProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		// Set once at initial spawn, like the other climbing arthropods.
		entity.getPersistentData().putDouble("climbradius", 1.5);
	}
}

package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;

/**
 * Stores 1.42 under the entity's persistent "climbradius" key; a null entity is ignored.
 */
public class SpiderWidowOnInitialEntitySpawnProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		entity.getPersistentData().putDouble("climbradius", 1.42);
	}
}

/*
 * Stores a climb radius of 1.5 under the persistent key "climbradius" when the entity first
 * spawns; a null entity is skipped.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class SpiderLungerOnInitialEntitySpawnProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		// Set once at initial spawn, like the other climbing arthropods.
		entity.getPersistentData().putDouble("climbradius", 1.5);
	}
}

/*
 * At initial spawn, stores a climbradius of 2 in persistent data, larger than the 1.5 that the
 * mantis and stalker spawn procedures write.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class LongLegsOnInitialEntitySpawnProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// Long legs reach further up a wall than the other spiders.
		entity.getPersistentData().putDouble("climbradius", 2);
	}
}

/*
 * At first spawn, stores a climbradius of 1 in the tiny larva's persistent NBT, the same value the
 * regular larva uses.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class SpiderLarvaeTinyOnInitialEntitySpawnProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// Set once at initial spawn, like the other climbing arthropods.
		entity.getPersistentData().putDouble("climbradius", 1);
	}
}

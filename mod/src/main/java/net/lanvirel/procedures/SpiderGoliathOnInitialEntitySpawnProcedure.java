/*
 * At first spawn, stores a climbradius of 2 in the goliath's persistent NBT. A null entity is
 * skipped.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;

public class SpiderGoliathOnInitialEntitySpawnProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		// The goliath reaches walls further away than the smaller spiders.
		entity.getPersistentData().putDouble("climbradius", 2);
	}
}

/*
 * At first spawn, stores 1.42 under climbradius, a little less than the 1.5 several other spiders
 * use.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;

public class SpiderFunnelOnInitialEntitySpawnProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		// Set once at initial spawn, like the widow's.
		entity.getPersistentData().putDouble("climbradius", 1.42);
	}
}

/*
 * When the entity first spawns, resets the web_life counter in its persistent data to 0.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;

public class GiantWebOnInitialEntitySpawnProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		// The web starts its life count at 0; SmallWebTickProcedure removes it after 1200 ticks.
		entity.getPersistentData().putDouble("web_life", 0);
	}
}

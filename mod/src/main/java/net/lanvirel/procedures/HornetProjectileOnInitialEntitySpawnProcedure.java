/*
 * Stores 20 under boostlim_wasp in the entity's persistent data, overwriting any earlier value.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;

public class HornetProjectileOnInitialEntitySpawnProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		entity.getPersistentData().putDouble("boostlim_wasp", 20);
	}
}

/*
 * Stores 20.0 under "boostlim_wasp" in the entity's ExtraFabricData; a null entity is ignored.
 */
package net.lanvirel.procedures;

import net.lanvirel.extras.ExtraFabricData;
import net.minecraft.world.entity.Entity;

public class HornetProjectileOnInitialEntitySpawnProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		ExtraFabricData.data(entity).putDouble("boostlim_wasp", 20.0);
	}
}

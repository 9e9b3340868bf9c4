/*
 * Stores 1000.0 under "flywalk" in the entity's ExtraFabricData; a null entity is ignored.
 */
package net.lanvirel.procedures;

import net.lanvirel.extras.ExtraFabricData;
import net.minecraft.world.entity.Entity;

public class FlyFestererEntityIsHurtProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		ExtraFabricData.data(entity).putDouble("flywalk", 1000.0);
	}
}

/*
 * Clears the entity's "usinggauntlet" flag in ExtraFabricData by writing false; null entities are
 * skipped.
 */
package net.lanvirel.procedures;

import net.lanvirel.extras.ExtraFabricData;
import net.minecraft.world.entity.Entity;

public class ForceGauntletItemIsDroppedByPlayerProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		ExtraFabricData.data(entity).putBoolean("usinggauntlet", false);
	}
}

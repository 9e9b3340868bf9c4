/*
 * Sets the entity's persistent usinggauntlet flag to false; a null entity is ignored.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;

public class ForceGauntletItemIsDroppedByPlayerProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		entity.getPersistentData().putBoolean("usinggauntlet", false);
	}
}

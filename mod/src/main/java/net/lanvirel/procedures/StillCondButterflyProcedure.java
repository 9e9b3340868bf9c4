package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;

/**
 * Returns true once the persistent "flywalk" value is at least 300; a missing value reads as 0 and
 * gives false.
 */
public class StillCondButterflyProcedure {
	public static boolean execute(Entity entity) {
		if (entity == null)
			return false;
		return !(entity.getPersistentData().getDoubleOr("flywalk", 0) < 300);
	}
}

/*
 * Sets the persisted "triggered" flag to true on the entity and ignores a null entity.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;

public class CentipedeStalkerEntityIsHurtProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		entity.getPersistentData().putBoolean("triggered", true);
	}
}

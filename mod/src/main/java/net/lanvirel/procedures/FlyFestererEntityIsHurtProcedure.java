/*
 * When hurt, writes 1000.0 into the entity's persistent data under the flywalk key.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;

public class FlyFestererEntityIsHurtProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		entity.getPersistentData().putDouble("flywalk", 1000.0);
	}
}

/*
 * Removes the entity from the world on the server side only, and does nothing on the client.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;

public class ScarabSummonEntityIsHurtProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		if (!entity.level().isClientSide())
			entity.discard();
	}
}

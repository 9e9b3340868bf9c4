/*
 * Removes the entity only when running on the server level. On the client side it does nothing.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;

public class RecluseAnim1OnEntityTickUpdateProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		if (!entity.level().isClientSide())
			entity.discard();
	}
}

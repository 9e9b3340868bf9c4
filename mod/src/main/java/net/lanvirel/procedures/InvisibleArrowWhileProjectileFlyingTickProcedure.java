/*
 * Marks the given projectile invisible each time it is called; a null entity is skipped.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class InvisibleArrowWhileProjectileFlyingTickProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		// The arrow stays unseen for its whole flight.
		entity.setInvisible(true);
	}
}

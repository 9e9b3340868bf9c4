/*
 * Sets sprinting exactly while the entity is a Mob with a target; non-mobs and mobs without a
 * target stop sprinting.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class BeetleTickMiteOnEntityTickProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		// Sprinting marks the chase while there is a target.
		entity.setSprinting((entity instanceof Mob _mobTarget ? _mobTarget.getTarget() : null) != null);
	}
}

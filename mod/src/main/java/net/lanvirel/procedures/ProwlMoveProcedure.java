/*
 * Movement condition that is true whenever the entity has no target, including any non-Mob, and
 * false for null.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class ProwlMoveProcedure {
	public static boolean execute(Entity entity) {
		if (entity == null)
			return false;
		// The funnel spider lies in wait: it only wanders about while it has no target.
		return (entity instanceof Mob _mobTarget ? _mobTarget.getTarget() : null) == null;
	}
}

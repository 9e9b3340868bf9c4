/*
 * Returns true when the entity has no attack target, treating any entity that is not a Mob as
 * having none.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class AttackTargetReturnProcedure {
	public static boolean execute(Entity entity) {
		if (entity == null)
			return false;
		return ((entity instanceof Mob _mobEnt ? _mobEnt.getTarget() : null) == null);
	}
}

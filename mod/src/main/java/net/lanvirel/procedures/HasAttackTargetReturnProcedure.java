/*
 * Returns true only for a Mob with a current attack target; any other entity counts as having none
 * and gives false.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class HasAttackTargetReturnProcedure {
	public static boolean execute(Entity entity) {
		if (entity == null)
			return false;
		return (!((entity instanceof Mob _entGetTarg ? _entGetTarg.getTarget() : null) == null));
	}
}

/*
 * Returns true for any entity that is not a tamed TamableAnimal. A null entity gives false.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.TamableAnimal;

public class NotTamedConditionProcedure {
	public static boolean execute(Entity entity) {
		if (entity == null)
			return false;
		return !(entity instanceof TamableAnimal _tamIsTame && _tamIsTame.isTame());
	}
}

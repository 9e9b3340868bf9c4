/*
 * Returns true only for a TamableAnimal that is tamed; null and every other entity give false.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.TamableAnimal;

public class OwnerProcedure {
	public static boolean execute(Entity entity) {
		if (entity == null)
			return false;
		// Only a tamed summon takes its owner's targets.
		return entity instanceof TamableAnimal _tamIsTame && _tamIsTame.isTame();
	}
}

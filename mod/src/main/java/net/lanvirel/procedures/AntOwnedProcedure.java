/*
 * Reports whether an entity is a tamed TamableAnimal; a null entity or any other type gives false.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.TamableAnimal;

public class AntOwnedProcedure {
	public static boolean execute(Entity entity) {
		if (entity == null)
			return false;
		// Only a tamed ant helps its owner; wild ants never take the owner's targets.
		return entity instanceof TamableAnimal _tamIsTame && _tamIsTame.isTame();
	}
}

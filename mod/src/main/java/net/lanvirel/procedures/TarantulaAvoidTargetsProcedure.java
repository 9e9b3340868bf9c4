/*
 * Decides whether avoidance runs: true for a wild tarantula or any entity that cannot be tamed,
 * false once it is tamed or when the entity is null.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.TamableAnimal;

public class TarantulaAvoidTargetsProcedure {
	public static boolean execute(Entity entity) {
		if (entity == null)
			return false;
		// Tamed entities stay with their owner; wild ones flee.
		return !(entity instanceof TamableAnimal _tamIsTame && _tamIsTame.isTame());
	}
}

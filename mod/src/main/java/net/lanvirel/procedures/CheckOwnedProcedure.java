/*
 * Condition check for whether an entity may fight back against whoever last hurt it. A null entity
 * gives false, and untamed or non-tamable entities always give true.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;

public class CheckOwnedProcedure {
	public static boolean execute(Entity entity) {
		if (entity == null)
			return false;
		// A tamed entity never turns on its owner; everyone else that hurt it may be retaliated
		// against.
		if (entity instanceof TamableAnimal _tamIsTame && _tamIsTame.isTame()) {
			LivingEntity attacker = _tamIsTame.getLastHurtByMob();
			// A tame entity with no recorded attacker also returns true.
			return attacker == null || !_tamIsTame.isOwnedBy(attacker);
		}
		return true;
	}
}

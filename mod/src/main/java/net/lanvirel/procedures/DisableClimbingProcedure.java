/*
 * Allows climbing unless the entity is living and has the spider silk touch effect; null gives
 * false.
 */
package net.lanvirel.procedures;

import net.lanvirel.init.LanvirelModMobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class DisableClimbingProcedure {
	public static boolean execute(Entity entity) {
		if (entity == null)
			return false;
		return (entity instanceof LivingEntity _livingEntity && _livingEntity.hasEffect(LanvirelModMobEffects.SPIDER_SILK_TOUCH) ? 1 : 0) == 0;
	}
}

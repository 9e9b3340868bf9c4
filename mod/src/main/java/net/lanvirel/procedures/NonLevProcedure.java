/*
 * Returns true when the entity stands on the ground without Levitation. Non-living entities only
 * need to be on the ground.
 */
package net.lanvirel.procedures;

import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class NonLevProcedure {
	public static boolean execute(Entity entity) {
		if (entity == null)
			return false;
		boolean found = false;
		return !(entity instanceof LivingEntity _livEnt3 && _livEnt3.hasEffect(MobEffects.LEVITATION)) && entity.onGround();
	}
}

/*
 * Returns true only when the entity is off the ground and lacks the FORCE_POWER effect. A null
 * entity gives false.
 */
package net.lanvirel.procedures;

import net.lanvirel.init.LanvirelModMobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class MothLookConditionProcedure {
	public static boolean execute(Entity entity) {
		if (entity == null)
			return false;
		return !((entity instanceof LivingEntity _livEnt3 && _livEnt3.hasEffect(LanvirelModMobEffects.FORCE_POWER)) || entity.onGround());
	}
}

/*
 * Raises a custom webbed effect on a hit entity, but only when its health is below the value
 * stored under the persistent key momenthealth. The key is first cleared to 0. The entity's
 * current webbed amplifier then picks the next stronger and longer effect, and an entity without
 * the effect gets the weakest one. Effects are added only on the server side.
 */
package net.lanvirel.procedures;

import net.lanvirel.init.LanvirelModMobEffects;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class WebbedArrowProjectileHitsLivingEntityProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		// Non-living entities count as health -1, so with no stored value (-1 < 0) they still pass
		// here but only get the key reset.
		if ((entity instanceof LivingEntity _livEnt ? _livEnt.getHealth() : -1) < entity.getPersistentData().getDoubleOr("momenthealth", 0)) {
			// A living entity's health is never negative, so after this reset it cannot be below 0
			// and later calls do nothing until the key is stored again.
			entity.getPersistentData().putDouble("momenthealth", 0);
			if ((entity instanceof LivingEntity _livEnt1 && _livEnt1.hasEffect(LanvirelModMobEffects.WEBBED))) {
				// Each step adds one amplifier level and 20 ticks. For example, amplifier 2
				// becomes 3 for 120 ticks, and anything at 3 or above gets 4 for 140 ticks.
				if ((entity instanceof LivingEntity _livEnt3 && _livEnt3.hasEffect(LanvirelModMobEffects.WEBBED) ? _livEnt3.getEffect(LanvirelModMobEffects.WEBBED).getAmplifier() : 0) == 0) {
					if (entity instanceof LivingEntity _entity && !_entity.level().isClientSide())
						_entity.addEffect(new MobEffectInstance(LanvirelModMobEffects.WEBBED, 80, 1, false, false));
				} else {
					if ((entity instanceof LivingEntity _livEnt6 && _livEnt6.hasEffect(LanvirelModMobEffects.WEBBED) ? _livEnt6.getEffect(LanvirelModMobEffects.WEBBED).getAmplifier() : 0) == 1) {
						if (entity instanceof LivingEntity _entity && !_entity.level().isClientSide())
							_entity.addEffect(new MobEffectInstance(LanvirelModMobEffects.WEBBED, 100, 2, false, false));
					} else {
						if ((entity instanceof LivingEntity _livEnt11 && _livEnt11.hasEffect(LanvirelModMobEffects.WEBBED) ? _livEnt11.getEffect(LanvirelModMobEffects.WEBBED).getAmplifier() : 0) == 2) {
							if (entity instanceof LivingEntity _entity && !_entity.level().isClientSide())
								_entity.addEffect(new MobEffectInstance(LanvirelModMobEffects.WEBBED, 120, 3, false, false));
						} else {
							if ((entity instanceof LivingEntity _livEnt14 && _livEnt14.hasEffect(LanvirelModMobEffects.WEBBED) ? _livEnt14.getEffect(LanvirelModMobEffects.WEBBED).getAmplifier() : 0) >= 3) {
								if (entity instanceof LivingEntity _entity && !_entity.level().isClientSide())
									_entity.addEffect(new MobEffectInstance(LanvirelModMobEffects.WEBBED, 140, 4, false, false));
							}
						}
					}
				}
			} else {
				if (entity instanceof LivingEntity _entity && !_entity.level().isClientSide())
					_entity.addEffect(new MobEffectInstance(LanvirelModMobEffects.WEBBED, 60, 0, false, false));
			}
		}
	}
}

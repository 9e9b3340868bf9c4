/*
 * Applies four effects to a living entity on the server, then adds instant damage whose level
 * depends on armour. Each effect call repeats the LivingEntity check and the server-side check.
 */
package net.lanvirel.procedures;

import net.lanvirel.init.LanvirelModMobEffects;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class ScorchedSoupPlayerFinishesUsingItemProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		if (entity instanceof LivingEntity _entity && !_entity.level().isClientSide())
			_entity.addEffect(new MobEffectInstance(LanvirelModMobEffects.NECROSIS, 400, 0));
		if (entity instanceof LivingEntity _entity && !_entity.level().isClientSide())
			_entity.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 3600, 0));
		if (entity instanceof LivingEntity _entity && !_entity.level().isClientSide())
			_entity.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 3600, 2));
		if (entity instanceof LivingEntity _entity && !_entity.level().isClientSide())
			_entity.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 2400, 1));
		// Armour from 12 to 19 gives instant damage I, armour of 11 or less gives instant damage
		// II, and armour of 20 or more gives none. A non-living entity reads as 0 armour, but the
		// inner LivingEntity checks still stop it from getting anything.
		if ((entity instanceof LivingEntity _livEnt4 ? _livEnt4.getArmorValue() : 0) <= 19) {
			if ((entity instanceof LivingEntity _livEnt6 ? _livEnt6.getArmorValue() : 0) > 11) {
				if (entity instanceof LivingEntity _entity && !_entity.level().isClientSide())
					_entity.addEffect(new MobEffectInstance(MobEffects.INSTANT_DAMAGE, 1, 0));
			} else {
				if (entity instanceof LivingEntity _entity && !_entity.level().isClientSide())
					_entity.addEffect(new MobEffectInstance(MobEffects.INSTANT_DAMAGE, 1, 1));
			}
		}
	}
}

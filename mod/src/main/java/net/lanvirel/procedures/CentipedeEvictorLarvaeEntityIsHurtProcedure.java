/*
 * When a larva is hurt by an attacker, a larva flagged stronger at spawn gains 60 ticks of
 * Resistance at amplifier 0, with the ambient and visible flags off, on the server only. A hit
 * with no source entity does nothing.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.CentipedeEvictorLarvaeEntity;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class CentipedeEvictorLarvaeEntityIsHurtProcedure {
	public static void execute(Entity entity, Entity sourceentity) {
		if (entity == null || sourceentity == null)
			return;
		// A stronger larva hardens when hit: 3 seconds of resistance.
		if (entity instanceof CentipedeEvictorLarvaeEntity _datEntL && _datEntL.getEntityData().get(CentipedeEvictorLarvaeEntity.DATA_stronger) && !_datEntL.level().isClientSide())
			((LivingEntity) entity).addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 60, 0, false, false));
	}
}

/*
 * Applies paralysis and supergravity to a living entity hit by venom spit. Null and entities that
 * are not living are ignored.
 */
package net.lanvirel.procedures;

import net.lanvirel.init.LanvirelModMobEffects;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class VenomSpitProjectileHitsLivingEntityProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		// Both effects last 60 ticks at amplifier 1 and are only added on the server.
		if (entity instanceof LivingEntity _entity && !_entity.level().isClientSide()) {
			// Amplifier 1 is the second level of each effect.
			_entity.addEffect(new MobEffectInstance(LanvirelModMobEffects.PARALYSIS, 60, 1));
			_entity.addEffect(new MobEffectInstance(LanvirelModMobEffects.SUPERGRAVITY, 60, 1));
		}
	}
}

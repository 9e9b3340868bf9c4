/*
 * Applies PARALYSIS and then SUPERGRAVITY, each for 60 ticks at amplifier 1, to a hit living
 * entity, and only on the server side. A null or non-living entity gets nothing.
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
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
			_entity.m_7292_(new MobEffectInstance(LanvirelModMobEffects.PARALYSIS.get(), 60, 1));
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
			_entity.m_7292_(new MobEffectInstance(LanvirelModMobEffects.SUPERGRAVITY.get(), 60, 1));
	}
}

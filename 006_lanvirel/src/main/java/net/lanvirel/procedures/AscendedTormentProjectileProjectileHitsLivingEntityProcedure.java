/*
 * Applies the projectile's hit to an entity, with sourceentity as the shooter and
 * immediatesourceentity as the projectile. Non-living targets, the shooter itself and tamed
 * animals it owns are skipped. Every other target gets SUPERGRAVITY for 40 ticks, red smoke at x,
 * y, z, damage, and an m_7601_ call with air. The per-target logic matches the flying handler's
 * area hit, except that both damage branches here use the same damage type and the owner comes
 * from sourceentity.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.TORMENTOREntity;
import net.lanvirel.init.LanvirelModMobEffects;
import net.lanvirel.init.LanvirelModParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

public class AscendedTormentProjectileProjectileHitsLivingEntityProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity, Entity immediatesourceentity, Entity sourceentity) {
		if (entity == null || immediatesourceentity == null || sourceentity == null)
			return;
		if (entity instanceof LivingEntity && entity != sourceentity
				&& !(entity instanceof TamableAnimal _tamIsTamed && sourceentity instanceof LivingEntity _owner && _tamIsTamed.m_21830_(_owner))) {
			if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
				_entity.m_7292_(new MobEffectInstance(LanvirelModMobEffects.SUPERGRAVITY.get(), 40, 0, false, false));
			if (world instanceof ServerLevel _level)
				_level.m_8767_(LanvirelModParticleTypes.HEAVY_RED_SMOKE.get(), x, y, z, 10, 0.3, 0.3, 0.3, 0.5);
			if (entity instanceof TORMENTOREntity) {
				// TORMENTOREntity takes a flat 80 and the projectile is discarded. For other
				// targets the projectile is left in place by this method.
				entity.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268464_), sourceentity), 80);
				if (!immediatesourceentity.m_9236_().m_5776_())
					immediatesourceentity.m_146870_();
			} else {
				// Damage is never below 60: an m_21233_ of 4000 gives 80, and anything at or below
				// 3000 gives 60.
				entity.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268464_), sourceentity),
						(float) Math.max(60, (entity instanceof LivingEntity _livEnt ? _livEnt.m_21233_() : -1) / 50.0));
			}
			entity.m_7601_(Blocks.f_50016_.m_49966_(), new Vec3(0.25, 0.05, 0.25));
		}
	}
}

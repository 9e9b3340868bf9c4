/*
 * Applies an Ascended Torment projectile's hit to entity unless entity is the shooter or an animal
 * the shooter has tamed. Such a target gets SUPERGRAVITY for 40 ticks, red smoke at the hit point,
 * player-attack damage credited to sourceentity and a slowed next movement. The damage is
 * health-based for ordinary targets and flat for a TORMENTOR.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.TORMENTOREntity;
import net.lanvirel.init.LanvirelModMobEffects;
import net.lanvirel.init.LanvirelModParticleTypes;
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
	/**
	 * sourceentity is credited with the damage. immediatesourceentity is only removed, and only
	 * after hitting a TORMENTOR.
	 */
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity, Entity immediatesourceentity, Entity sourceentity) {
		if (entity == null || immediatesourceentity == null || sourceentity == null)
			return;
		// The shooter and animals it has tamed take nothing and keep their movement.
		if (entity instanceof LivingEntity _entity && entity != sourceentity
				&& !(entity instanceof TamableAnimal _tamIsTamed && sourceentity instanceof LivingEntity _owner && _tamIsTamed.isOwnedBy(_owner))) {
			// The effect is added for 40 ticks at amplifier 0, without ambient or particles, and
			// only on the server.
			if (!_entity.level().isClientSide())
				_entity.addEffect(new MobEffectInstance(LanvirelModMobEffects.SUPERGRAVITY, 40, 0, false, false));
			// Particles and damage need a ServerLevel. On a client world only the movement
			// slowdown below runs.
			if (world instanceof ServerLevel _level) {
				_level.sendParticles(LanvirelModParticleTypes.HEAVY_RED_SMOKE.get(), x, y, z, 10, 0.3, 0.3, 0.3, 0.5);
				// A TORMENTOR takes a flat 80 and uses up the projectile.
				if (entity instanceof TORMENTOREntity) {
					// Unlike the health-based branch, this amount ignores the TORMENTOR's max
					// health.
					entity.hurtServer(_level, new DamageSource(world.holderOrThrow(DamageTypes.PLAYER_ATTACK), sourceentity), 80);
					immediatesourceentity.discard();
				} else {
					// Damage is the target's max health divided by 50, never below 60. 5000
					// gives 100.
					entity.hurtServer(_level, new DamageSource(world.holderOrThrow(DamageTypes.PLAYER_ATTACK), sourceentity), (float) Math.max(60, _entity.getMaxHealth() / 50.0));
				}
			}
			// Air with factors (0.25, 0.05, 0.25) slows the target's next movement.
			entity.makeStuckInBlock(Blocks.AIR.defaultBlockState(), new Vec3(0.25, 0.05, 0.25));
		}
	}
}

/*
 * Harmful effect that calls the supergravity procedure on every tick it is active, then defers to
 * MobEffect's default tick handling. Ticking every game tick regardless of duration or amplifier
 * is what keeps the procedure continuous.
 */
package net.lanvirel.potion;

import net.lanvirel.procedures.SupergravityOnEffectActiveTickProcedure;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

public class SupergravityMobEffect extends MobEffect {
	public SupergravityMobEffect() {
		super(MobEffectCategory.HARMFUL, -1);
	}

	// The procedure runs on every tick the effect is active.
	@Override
	public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
		return true;
	}

	@Override
	public boolean applyEffectTick(ServerLevel level, LivingEntity entity, int amplifier) {
		// The procedure receives the entity's own level rather than the level parameter passed in.
		SupergravityOnEffectActiveTickProcedure.execute(entity.level(), entity);
		// The base result is returned unchanged, so whether the effect stays is left to MobEffect.
		return super.applyEffectTick(level, entity, amplifier);
	}
}

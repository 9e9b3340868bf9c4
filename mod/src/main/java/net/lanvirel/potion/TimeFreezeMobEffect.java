/*
 * A harmful mob effect that runs TimeFreezeOnEffectActiveTickProcedure with the entity, its level
 * and the amplifier on every tick while it is active, then returns whatever the base MobEffect
 * tick returns.
 */
package net.lanvirel.potion;

import net.lanvirel.procedures.TimeFreezeOnEffectActiveTickProcedure;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

public class TimeFreezeMobEffect extends MobEffect {
	public TimeFreezeMobEffect() {
		// The second argument is the packed colour used for the effect's particles.
		super(MobEffectCategory.HARMFUL, -10027162);
	}

	// 允许每tick应用效果
	@Override
	public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
		return true;
	}

	// 每tick应用效果
	@Override
	public boolean applyEffectTick(ServerLevel level, LivingEntity entity, int amplifier) {
		TimeFreezeOnEffectActiveTickProcedure.execute(entity.level(), entity, amplifier);
		// The base class's result is passed back unchanged, so MobEffect decides whether the
		// effect stays.
		return super.applyEffectTick(level, entity, amplifier);
	}
}

/*
 * Neutral effect with a fixed colour that runs a procedure when it starts on an entity.
 */
package net.lanvirel.potion;

import net.lanvirel.procedures.ZoomEffectStartedappliedProcedure;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

public class ZoomMobEffect extends MobEffect {
	public ZoomMobEffect() {
		super(MobEffectCategory.NEUTRAL, -11711155);
	}

	/**
	 * Called when the effect begins on an entity. The amplifier is ignored, so every level
	 * triggers the same procedure.
	 */
	@Override
	public void onEffectStarted(LivingEntity entity, int amplifier) {
		ZoomEffectStartedappliedProcedure.execute(entity);
	}
}

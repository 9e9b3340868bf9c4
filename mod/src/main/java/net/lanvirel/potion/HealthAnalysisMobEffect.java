/*
 * Neutral effect with a fixed colour; it adds no behaviour beyond the base MobEffect.
 */
package net.lanvirel.potion;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class HealthAnalysisMobEffect extends MobEffect {
	public HealthAnalysisMobEffect() {
		super(MobEffectCategory.NEUTRAL, -1);
	}
}

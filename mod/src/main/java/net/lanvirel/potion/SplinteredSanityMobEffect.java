/*
 * Only the constructor is defined, so the effect behaves exactly like a plain MobEffect in the
 * harmful category.
 */
package net.lanvirel.potion;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * Harmful effect with no behavior of its own; the integer is its color.
 */
public class SplinteredSanityMobEffect extends MobEffect {
	public SplinteredSanityMobEffect() {
		super(MobEffectCategory.HARMFUL, -1);
	}
}

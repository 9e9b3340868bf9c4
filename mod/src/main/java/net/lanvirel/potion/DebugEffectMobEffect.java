/*
 * Declares a neutral mob effect that only passes its category and colour to MobEffect.
 */
package net.lanvirel.potion;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class DebugEffectMobEffect extends MobEffect {
	public DebugEffectMobEffect() {
		super(MobEffectCategory.NEUTRAL, -1);
	}
}

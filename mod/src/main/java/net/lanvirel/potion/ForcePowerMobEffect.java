/*
 * Declares a beneficial mob effect that only passes its category and colour to MobEffect.
 */
package net.lanvirel.potion;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class ForcePowerMobEffect extends MobEffect {
	public ForcePowerMobEffect() {
		super(MobEffectCategory.BENEFICIAL, -10066330);
	}
}

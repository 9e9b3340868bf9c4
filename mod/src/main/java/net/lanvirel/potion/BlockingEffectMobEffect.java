/*
 * Declares a beneficial mob effect whose only behaviour is its category and colour, passed to
 * MobEffect.
 */
package net.lanvirel.potion;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class BlockingEffectMobEffect extends MobEffect {
	public BlockingEffectMobEffect() {
		super(MobEffectCategory.BENEFICIAL, -14874592);
	}
}

/*
 * Harmful effect with a fixed colour; it adds no behaviour beyond the base MobEffect.
 */
package net.lanvirel.potion;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class CrawlingMobEffect extends MobEffect {
	public CrawlingMobEffect() {
		super(MobEffectCategory.HARMFUL, -14417149);
	}
}

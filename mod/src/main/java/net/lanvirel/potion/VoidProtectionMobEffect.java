/*
 * Beneficial effect with a fixed colour; it adds no behaviour beyond the base MobEffect.
 */
package net.lanvirel.potion;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class VoidProtectionMobEffect extends MobEffect {
	public VoidProtectionMobEffect() {
		super(MobEffectCategory.BENEFICIAL, -14548910);
	}
}

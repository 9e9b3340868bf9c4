/*
 * Beneficial effect with a fixed colour. Extending InstantenousMobEffect makes it an instant
 * effect rather than one lasting over a duration.
 */
package net.lanvirel.potion;

import net.minecraft.world.effect.InstantenousMobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class SpiderSilkTouchMobEffect extends InstantenousMobEffect {
	public SpiderSilkTouchMobEffect() {
		super(MobEffectCategory.BENEFICIAL, -3355444);
	}
}

/*
 * Neutral effect with a fixed colour; it has no overrides, so it acts only as a marker.
 */
package net.lanvirel.potion;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class DespawnImmunityMobEffect extends MobEffect {
	public DespawnImmunityMobEffect() {
		super(MobEffectCategory.NEUTRAL, -16777216);
	}
}

/*
 * Harmful effect with a fixed colour; it has no overrides and acts only as a marker.
 */
package net.lanvirel.potion;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class DisplayTormentorInitialMobEffect extends MobEffect {
	public DisplayTormentorInitialMobEffect() {
		super(MobEffectCategory.HARMFUL, -16777216);
	}
}

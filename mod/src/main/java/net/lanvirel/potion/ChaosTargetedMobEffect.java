/*
 * Defines a harmful mob effect with a fixed colour and no behaviour of its own.
 */
package net.lanvirel.potion;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class ChaosTargetedMobEffect extends MobEffect {

    public ChaosTargetedMobEffect() {
        super(MobEffectCategory.HARMFUL, -13434829);
    }

}

/*
 * Declares a hook mapping a damage amount and its source to a capped amount.
 */
package net.lanvirel.entity;

import net.minecraft.world.damagesource.DamageSource;

public interface DamageCapAccess {
	float ultimateApplyDamageCap(float reduced, DamageSource source);
}

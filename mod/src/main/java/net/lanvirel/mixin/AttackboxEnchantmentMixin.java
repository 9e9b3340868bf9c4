package net.lanvirel.mixin;

import net.lanvirel.entity.AttackboxDimensions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Redirects the enchantment damage, knockback and post-attack hooks from an
 * attackbox part to its parent entity.
 */
@Mixin(EnchantmentHelper.class)
public abstract class AttackboxEnchantmentMixin {
	/**
	 * This runs at HEAD, so every later step of these hooks sees the parent.
	 */
	@ModifyVariable(method = {
		"modifyDamage",
		"modifyKnockback",
		"doPostAttackEffectsWithItemSourceOnBreak"
	}, at = @At("HEAD"), argsOnly = true)
	private static Entity geckoRendererUseLivingEnchantmentTarget(Entity target) {
		// Parts without a parent keep the part itself as target.
		return target instanceof net.lanvirel.entity.AttackboxDimensions.Part part && part.attackboxParent() != null ? part.attackboxParent() : target;
	}
}

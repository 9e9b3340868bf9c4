/*
 * Keeps the listed armour pieces from being drawn on humanoid mobs that have the invisibility
 * effect. It answers getEquipmentIfRenderable with an empty stack before the original body runs.
 * In every other case the lookup proceeds unchanged.
 */
package net.lanvirel.mixin;

import java.util.Set;

import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(HumanoidMobRenderer.class)
abstract class ExtraInvisibleArmorMixin {
	/**
	 * These are compared with the item's registry key as a string, so entries must be full
	 * namespaced ids.
	 */
	@Unique
	private static final Set<String> extraTriggersHiddenArmor = Set.of("lanvirel:spectral_helmet", "lanvirel:spectral_chestplate", "lanvirel:spectral_leggings", "lanvirel:spectral_boots", "lanvirel:eternal_helmet", "lanvirel:eternal_chestplate", "lanvirel:eternal_leggings", "lanvirel:eternal_boots", "lanvirel:immortal_helmet", "lanvirel:immortal_chestplate", "lanvirel:immortal_leggings", "lanvirel:immortal_boots");

	@Inject(method = "getEquipmentIfRenderable", at = @At("HEAD"), cancellable = true)
	private static void extraTriggersHideArmor(LivingEntity wearer, EquipmentSlot slot, CallbackInfoReturnable<ItemStack> callback) {
		if (wearer.hasEffect(MobEffects.INVISIBILITY)) {
			// Only the item in the queried slot is checked. Unlisted pieces worn with it go
			// through the normal lookup.
			if (extraTriggersHiddenArmor.contains(BuiltInRegistries.ITEM.getKey(wearer.getItemBySlot(slot).getItem()).toString())) {
				callback.setReturnValue(ItemStack.EMPTY);
			}
		}
	}
}

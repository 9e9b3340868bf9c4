/*
 * Forces the in-hand item renderer to swap straight to the new stack whenever
 * UltimateItemClientHooks.ownedItem accepts the old stack. For any other old stack, vanilla's
 * comparison decides as usual.
 */
package net.lanvirel.mixin;

import net.lanvirel.client.UltimateItemClientHooks;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ItemInHandRenderer.class)
public abstract class UltimateItemSwingMixin {
	@Inject(method = "shouldInstantlyReplaceVisibleItem", at = @At("HEAD"), cancellable = true)
	private void ultimateReequip(ItemStack oldStack, ItemStack newStack, CallbackInfoReturnable<Boolean> ci) {
		// Setting the value at HEAD cancels vanilla's comparison, so the new stack replaces the
		// old one right away.
		if (UltimateItemClientHooks.ownedItem(oldStack)) ci.setReturnValue(true);
	}
}

/*
 * Adds a glint colour to each ItemStackRenderState through the ColorState interface, with -1
 * meaning none. The colour resets at the start of clear, so clearing a state for reuse drops the
 * previous item's colour.
 */
package net.lanvirel.mixin;

import net.lanvirel.extras.client.ExtraItemGlint;
import net.minecraft.client.renderer.item.ItemStackRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemStackRenderState.class)
abstract class ExtraItemGlintStateMixin implements ExtraItemGlint.ColorState {
	/**
	 * -1 marks that no colour was chosen. It is the value both on creation and after clear.
	 */
	@Unique
	private int extraTriggersGlintColor = -1;

	@Override
	public void extraTriggersColor(int color) {
		this.extraTriggersGlintColor = color;
	}
	@Override
	public int extraTriggersColor() {
		return this.extraTriggersGlintColor;
	}
	@Inject(method = "clear", at = @At("HEAD"))
	private void extraTriggersClearColor(CallbackInfo callback) {
		this.extraTriggersGlintColor = -1;
	}
}

/*
 * Calls RiderBoneAttachment.frame() at the head of every GameRenderer.render call, so it gets one
 * notification per rendered frame before the rest of render runs.
 */
package net.lanvirel.mixin;

import net.lanvirel.client.RiderBoneAttachment;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
public abstract class UltimateRiderFrameMixin {
	@Inject(method = "render", at = @At("HEAD"))
	private void ultimateBeginFrame(CallbackInfo ci) {
		RiderBoneAttachment.frame();
	}
}

/*
 * Calls WorldRendererSupport.beginFrame() at the head of every GameRenderer.render call, giving
 * that helper one reset or start point per rendered frame before the rest of render runs.
 */
package net.lanvirel.mixin;

import net.lanvirel.client.renderer.WorldRendererSupport;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
public abstract class WorldRendererFrameMixin {
	@Inject(method = "render", at = @At("HEAD"))
	private void worldRendererFrame(DeltaTracker delta, boolean tick, CallbackInfo ci) {
		WorldRendererSupport.beginFrame();
	}
}

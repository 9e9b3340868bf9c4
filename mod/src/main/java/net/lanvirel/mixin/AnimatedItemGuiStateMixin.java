/*
 * Lets a renderer flag an item render state through the BoundsState interface, so that its model
 * bounding box grows to cover at least the slot square from -0.5 to 0.5 on X and Y, with the outer
 * edges rounded outward to sixteenths. The flag is set while the render state is captured and
 * reset whenever the state is cleared, so it does not carry over to the next item drawn with the
 * same state.
 */
package net.lanvirel.mixin;

import com.mojang.blaze3d.systems.RenderSystem;

import net.lanvirel.client.renderer.StaticItemGuiSupport;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * For item states flagged with GUI extents, widens the model bounding box to
 * include the full slot, snapped to 1/16 steps.
 */
@Mixin(ItemStackRenderState.class)
abstract class AnimatedItemGuiStateMixin implements StaticItemGuiSupport.BoundsState {
	@Unique
	private boolean geckoGuiExtents;

	@Override
	public void geckoUseGuiExtents() {
		geckoGuiExtents = true;
	}

	@Inject(method = "clear", at = @At("RETURN"))
	private void geckoClearGuiExtents(CallbackInfo callbackInfo) {
		geckoGuiExtents = false;
	}

	@Inject(method = "getModelBoundingBox", at = @At("RETURN"), cancellable = true)
	private void geckoIncludeGuiSlot(CallbackInfoReturnable<AABB> callbackInfo) {
		if (!geckoGuiExtents) return;

		AABB bounds = callbackInfo.getReturnValue();
		// Boxes already inside the slot square are returned unchanged; only models that overflow
		// it are widened.
		if (bounds.minX >= -0.5 && bounds.maxX <= 0.5 && bounds.minY >= -0.5 && bounds.maxY <= 0.5) return;

		// Example: a minX of -0.53 gives floor(-8.48) / 16 = -9/16 = -0.5625, while a maxY of 0.4
		// becomes 0.5 through Math.max.
		double minX = Math.floor(Math.min(-0.5, bounds.minX) * 16.0) / 16.0;
		double minY = Math.floor(Math.min(-0.5, bounds.minY) * 16.0) / 16.0;
		double maxX = Math.ceil(Math.max(0.5, bounds.maxX) * 16.0) / 16.0;
		double maxY = Math.ceil(Math.max(0.5, bounds.maxY) * 16.0) / 16.0;
		// The pixel size checked below is the box span times 16 times the GUI scale; a span of
		// 1.125 at scale 3 gives 54 pixels.
		int guiScale = Minecraft.getInstance().gameRenderer.getGameRenderState().windowRenderState.guiScale;

		// Fall back to an empty box when the widened bounds would exceed the max texture size.
		if (Math.max(maxX - minX, maxY - minY) * (16 * guiScale) <= RenderSystem.getDevice().getMaxTextureSize())
			callbackInfo.setReturnValue(new AABB(minX, minY, bounds.minZ, maxX, maxY, bounds.maxZ));
		else callbackInfo.setReturnValue(new AABB(0.0, 0.0, 0.0, 0.0, 0.0, 0.0));
	}
}

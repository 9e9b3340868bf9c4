/*
 * Hands fog state to registered callbacks after FogRenderer computes it. When computeFogColor
 * ends, each FOG_COLOR callback gets one shared event that wraps the same Vector4f vanilla filled
 * in. When setupFog returns, each FOG_DISTANCE callback gets an event that wraps the returned
 * FogData. Neither injector replaces a return value, so callbacks act only through what the event
 * exposes.
 */
package net.lanvirel.mixin;

import java.util.function.Consumer;

import net.lanvirel.client.renderer.WorldRendererEvents;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.fog.FogRenderer;

import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(FogRenderer.class)
public abstract class WorldRendererFogMixin {
	@Inject(method = "computeFogColor", at = @At("TAIL"))
	private void worldRendererColor(Camera camera, float delta, ClientLevel clientLevel, int renderDistance, float darkenWorldAmount, Vector4f vector4f, CallbackInfo ci) {
		// No listeners means no event is allocated.
		if (WorldRendererEvents.FOG_COLOR.isEmpty()) return;
		// vector4f is the object vanilla has just written the colour into; the event is given that
		// same object, not a copy made here.
		WorldRendererEvents.FogColor event = new WorldRendererEvents.FogColor(camera, delta, vector4f);
		for (Consumer<WorldRendererEvents.FogColor> callback : WorldRendererEvents.FOG_COLOR) callback.accept(event);
	}

	@Inject(method = "setupFog", at = @At("RETURN"))
	private void worldRendererFog(Camera camera, int renderDistance, DeltaTracker deltaTracker, float darkenWorldAmount, ClientLevel clientLevel, CallbackInfoReturnable<FogData> ci) {
		if (WorldRendererEvents.FOG_DISTANCE.isEmpty()) return;
		// setupFog receives no float delta, so the partial tick is read from the DeltaTracker.
		WorldRendererEvents.FogDistance event = new WorldRendererEvents.FogDistance(camera, deltaTracker.getGameTimeDeltaPartialTick(false), ci.getReturnValue());
		for (Consumer<WorldRendererEvents.FogDistance> callback : WorldRendererEvents.FOG_DISTANCE) {
			callback.accept(event);
		}
	}
}

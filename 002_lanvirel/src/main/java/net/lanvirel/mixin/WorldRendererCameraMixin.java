/*
 * Lets registered callbacks override the camera's orientation and field of view. When
 * alignWithEntity finishes, one CameraAngles event is built and passed to each CAMERA callback in
 * list order. The yaw, pitch and roll the event holds at the end are then written back to the
 * camera. calculateFov works the same way: FOV callbacks share one event that starts from
 * vanilla's result, and its final value becomes the return value.
 */
package net.lanvirel.mixin;

import java.util.function.Consumer;

import net.lanvirel.client.renderer.WorldRendererEvents;
import net.minecraft.client.Camera;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Camera.class)
public abstract class WorldRendererCameraMixin {
	@Shadow @Final private Quaternionf rotation;
	@Shadow @Final private Vector3f forwards, up, left;

	@Shadow protected abstract void setRotation(float yRot, float xRot);

	@Inject(method = "alignWithEntity", at = @At("TAIL"))
	private void worldRendererAngles(float delta, CallbackInfo ci) {
		// With no listeners, no event is allocated and the vanilla orientation is left as is.
		if (WorldRendererEvents.CAMERA.isEmpty()) return;
		WorldRendererEvents.CameraAngles event = new WorldRendererEvents.CameraAngles((Camera)(Object)this, delta);
		for (Consumer<WorldRendererEvents.CameraAngles> callback : WorldRendererEvents.CAMERA) callback.accept(event);
		// setRotation rebuilds the rotation and direction vectors from yaw and pitch alone, so
		// roll has to be added after this call.
		this.setRotation(event.getYaw(), event.getPitch());
		// A roll of exactly zero leaves the result of setRotation untouched.
		if (event.getRoll() != 0f) {
			this.rotation.rotateZ((float)Math.toRadians(event.getRoll()));
			// The forwards, up and left vectors are re-derived from the rolled quaternion, from
			// local -Z, +Y and -X, so they stay consistent with it.
			this.rotation.transform(new Vector3f(0f, 0f, -1f), this.forwards);
			this.rotation.transform(new Vector3f(0f, 1f, 0f), this.up);
			this.rotation.transform(new Vector3f(-1f, 0f, 0f), this.left);
		}
	}

	@Inject(method = "calculateFov", at = @At("RETURN"), cancellable = true)
	private void worldRendererFov(float delta, CallbackInfoReturnable<Float> ci) {
		if (WorldRendererEvents.FOV.isEmpty()) return;
		WorldRendererEvents.Fov event = new WorldRendererEvents.Fov((Camera)(Object)this, delta, ((Float)ci.getReturnValue()).floatValue());
		for (Consumer<WorldRendererEvents.Fov> callback : WorldRendererEvents.FOV) callback.accept(event);
		// The event's FOV is always returned, even when no callback changed it.
		ci.setReturnValue(event.getFOV());
	}
}

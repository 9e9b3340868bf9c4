/*
 * Shares three fields between the start and end of alignWithEntity. HEAD records the focused
 * entity and partial tick and arms a pending flag. The first setPosition call afterwards spends
 * the flag and adds the seat offset, and RETURN disarms it. setPosition calls outside
 * alignWithEntity therefore pass through unchanged. require = 0 lets loading continue if any
 * injection point is not found.
 */
package net.lanvirel.mixin;

import net.lanvirel.client.RiderBoneAttachment;
import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Shifts the camera position by the rider seat offset from {@link RiderBoneAttachment} while
 * {@link Camera#alignWithEntity} runs. Left unchanged when no offset is available.
 */
@Mixin(Camera.class)
public abstract class UltimateRiderCameraMixin {
	@Shadow
	public abstract Entity entity();

	/**
	 * This is the entity focused when alignWithEntity began, passed to the offset lookup.
	 */
	@Unique
	private Entity ultimateRiderFocus;
	@Unique
	private float ultimateRiderPartial;
	@Unique
	private boolean ultimateRiderPositionPending;

	@Inject(method = "alignWithEntity", at = @At("HEAD"), require = 0)
	private void ultimateBeginFrame(float partialTick, CallbackInfo ci) {
		this.ultimateRiderFocus = this.entity();
		this.ultimateRiderPartial = partialTick;
		this.ultimateRiderPositionPending = true;
	}

	@Inject(method = "alignWithEntity", at = @At("RETURN"), require = 0)
	private void ultimateEndFrame(float partialTick, CallbackInfo ci) {
		this.ultimateRiderFocus = null;
		this.ultimateRiderPositionPending = false;
	}

	// only the first setPosition call inside alignWithEntity gets the seat offset
	@ModifyVariable(method = "setPosition(Lnet/minecraft/world/phys/Vec3;)V", at = @At("HEAD"), argsOnly = true, ordinal = 0, require = 0)
	private Vec3 ultimatePositionAtSeat(Vec3 position) {
		// Calls outside alignWithEntity, or after the first call in it, keep their position.
		if (!this.ultimateRiderPositionPending)
			return position;
		this.ultimateRiderPositionPending = false;
		// The offset depends on the captured entity and partial tick. A null result leaves the
		// position as it was.
		Vec3 offset = RiderBoneAttachment.cameraOffset(this.ultimateRiderFocus, this.ultimateRiderPartial);
		return offset == null ? position : position.add(offset);
	}
}

/*
 * Calls RiderBoneAttachment.tickSeat from the end of the client's tick method.
 */
package net.lanvirel.mixin;

import net.lanvirel.client.RiderBoneAttachment;
import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Steps the rider seat state once per client tick.
 */
@Mixin(Minecraft.class)
public abstract class UltimateRiderSeatTickMixin {
	/**
	 * TAIL runs the step after the rest of the tick body has finished.
	 */
	@Inject(method = "tick", at = @At("TAIL"))
	private void ultimateRiderSeatTick(CallbackInfo ci) {
		RiderBoneAttachment.tickSeat();
	}
}

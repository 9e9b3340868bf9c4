/*
 * Hooks LivingEntity's tick, AI step, travel, jump, climbable check and save/load so that the
 * climber helper drives motion and persistence whenever geckorenderer$climber yields a climber.
 * Each hook asks that helper first, so for that call an entity whose climbing flag is off behaves
 * exactly as vanilla.
 */
package net.lanvirel.mixin;

import com.nyfaria.awcapi.ClimberHelper;
import com.nyfaria.awcapi.entity.IAdvancedClimber;

import net.lanvirel.entity.AwcEnabled;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class AwcLivingMixin {
	@Unique
	private IAdvancedClimber geckorenderer$climber() {
		return this instanceof AwcEnabled awcEntity
				&& awcEntity.geckoClimbingAllowed()
				&& this instanceof IAdvancedClimber climber ? climber : null;
	}

	@Inject(method = "tick", at = @At("TAIL"))
	private void geckorenderer$tickClimber(CallbackInfo ci) {
		IAdvancedClimber climber = geckorenderer$climber();
		if (climber != null)
			ClimberHelper.tickClimber(climber);
	}

	@Inject(method = "aiStep", at = @At("HEAD"))
	private void geckorenderer$tickAiOnSurface(CallbackInfo ci) {
		IAdvancedClimber climber = geckorenderer$climber();
		if (climber != null)
			ClimberHelper.livingTickClimber(climber);
	}

	@Inject(method = "travel", at = @At("HEAD"), cancellable = true)
	private void geckorenderer$travel(Vec3 movement, CallbackInfo ci) {
		IAdvancedClimber climber = geckorenderer$climber();
		// When the helper handles the movement, travel is cancelled at its head, which also skips
		// the RETURN injector below. postTravel is therefore called here instead, so it runs once
		// on either path.
		if (climber != null && ClimberHelper.handleTravel(climber, movement)) {
			ClimberHelper.postTravel(climber, movement);
			ci.cancel();
		}
	}

	@Inject(method = "travel", at = @At("RETURN"))
	private void geckorenderer$postTravel(Vec3 movement, CallbackInfo ci) {
		IAdvancedClimber climber = geckorenderer$climber();
		if (climber != null)
			ClimberHelper.postTravel(climber, movement);
	}

	@Inject(method = "jumpFromGround", at = @At("HEAD"), cancellable = true)
	private void geckorenderer$jump(CallbackInfo ci) {
		IAdvancedClimber climber = geckorenderer$climber();
		if (climber != null && ClimberHelper.handleJump(climber))
			ci.cancel();
	}

	@Inject(method = "onClimbable", at = @At("HEAD"), cancellable = true)
	private void geckorenderer$noVanillaClimbing(CallbackInfoReturnable<Boolean> cir) {
		// Forces the climbable check to false while a climber is active, so vanilla climbing never
		// applies on top of surface climbing.
		if (geckorenderer$climber() != null)
			cir.setReturnValue(false);
	}

	@Inject(method = "addAdditionalSaveData", at = @At("RETURN"))
	private void geckorenderer$saveClimber(CompoundTag tag, CallbackInfo ci) {
		IAdvancedClimber climber = geckorenderer$climber();
		// Climber state is written only if climbing is allowed at save time, and it is read back
		// only if the key holds a compound, so an entity saved with climbing off loads without it.
		if (climber != null) {
			CompoundTag awcTag = new CompoundTag();
			climber.getClimberComponent().writeToNbt(awcTag);
			tag.m_128365_("GeckoRendererAWC", awcTag);
		}
	}

	@Inject(method = "readAdditionalSaveData", at = @At("RETURN"))
	private void geckorenderer$readClimber(CompoundTag tag, CallbackInfo ci) {
		IAdvancedClimber climber = geckorenderer$climber();
		// 10 is the compound tag type id
		if (climber != null && tag.m_128425_("GeckoRendererAWC", 10))
			climber.getClimberComponent().readFromNbt(tag.m_128469_("GeckoRendererAWC"));
	}
}

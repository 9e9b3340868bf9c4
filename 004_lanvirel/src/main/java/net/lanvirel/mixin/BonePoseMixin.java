/*
 * Hooks GeckoLib's GeoModel.handleAnimations so that models implementing BonePoseModel get a pose
 * step around each animation pass. At the start of the method BonePoseSupport.restore runs, and at
 * each return the model applies its pose to the animated entity. Restoring first and applying last
 * brackets the animation work done between them.
 */
package net.lanvirel.mixin;

import net.lanvirel.client.renderer.BonePoseModel;
import net.lanvirel.client.renderer.BonePoseSupport;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

@Mixin(value = GeoModel.class, remap = false)
public abstract class BonePoseMixin {
	@Inject(method = "handleAnimations", at = @At("HEAD"), remap = false)
	private void geckoRenderer$restoreBonePose(GeoAnimatable animatable, long instanceId,
			AnimationState<?> animationState, CallbackInfo ci) {
		// The mixin targets every GeoModel, so this check limits the restore to BonePoseModel
		// implementations.
		if (this instanceof BonePoseModel)
			BonePoseSupport.restore();
	}

	@Inject(method = "handleAnimations", at = @At("RETURN"), remap = false)
	private void geckoRenderer$applyBonePose(GeoAnimatable animatable, long instanceId,
			AnimationState<?> animationState, CallbackInfo ci) {
		// Animatables that are not entities skip the pose step, since geckoRendererApplyPose takes
		// an Entity.
		if (this instanceof BonePoseModel model && animatable instanceof Entity entity)
			model.geckoRendererApplyPose(entity);
	}

}

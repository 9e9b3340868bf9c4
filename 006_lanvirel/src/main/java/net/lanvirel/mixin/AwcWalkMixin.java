/*
 * Overrides GeckoLib's isMoving for entities with climbing enabled, so walk animations follow
 * motion along the climbed surface instead of the default test. The answer comes from
 * AwcWalkMotion.moving. It is given the per-axis differences between m_20185_/m_20186_/m_20189_
 * and f_19854_/f_19855_/f_19856_, together with the climber's orientation normal.
 */
package net.lanvirel.mixin;

import com.nyfaria.awcapi.entity.IAdvancedClimber;

import net.lanvirel.client.AwcWalkMotion;
import net.lanvirel.entity.AwcEnabled;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimationState;

@Mixin(value = AnimationState.class, remap = false)
public abstract class AwcWalkMixin {
	@Shadow
	public abstract GeoAnimatable getAnimatable();

	@Inject(method = "isMoving", at = @At("HEAD"), cancellable = true)
	private void geckorenderer$isMovingOnSurface(CallbackInfoReturnable<Boolean> cir) {
		Object animatable = getAnimatable();
		if (!(animatable instanceof AwcEnabled awcEntity) || !awcEntity.geckoClimbingAllowed())
			return;
		// An animatable that allows climbing but is not both a climber and a living entity falls
		// through to the default result.
		if (animatable instanceof IAdvancedClimber climber && animatable instanceof LivingEntity entity) {
			Vec3 normal = climber.getOrientation().normal;
			cir.setReturnValue(AwcWalkMotion.moving(
					entity.m_20185_() - entity.f_19854_,
					entity.m_20186_() - entity.f_19855_,
					entity.m_20189_() - entity.f_19856_,
					normal.f_82479_,
					normal.f_82480_,
					normal.f_82481_));
		}
	}
}

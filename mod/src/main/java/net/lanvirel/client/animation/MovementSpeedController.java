/*
 * Scales playback speed by a multiplier that the entity supplies for the animation now running.
 * The multiplier applies only around the parent's state check and is then undone.
 */
package net.lanvirel.client.animation;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import net.lanvirel.entity.MovementAnimationAccess;

public class MovementSpeedController<T extends GeoAnimatable> extends MaskedAnimationController<T> {

	public MovementSpeedController(String name, int transitionTicks, AnimationStateHandler<T> animationHandler) {
		super(name, transitionTicks, animationHandler);
	}

	@Override
	protected boolean checkControllerState(T animatable, GeoRenderState renderState, AnimatableManager<T> manager, GeoModel<T> model) {
		// Only a running, non-transitioning animation is scaled; otherwise the authored timing is kept.
		var point = this.getCurrentAnimationPoint();
		// speed is NaN when the entity lacks the interface, a transition is running or nothing is
		// playing, and NaN takes the unscaled path.
		var speed = animatable instanceof MovementAnimationAccess a && !isTransitioning() && point != null ? a.movementAnimationMultiplier(point.animation().name()) : Double.NaN;
		if (!Double.isFinite(speed) || speed < 0.0)
			return super.checkControllerState(animatable, renderState, manager, model);

		// Scale animationSpeed for this update only, restoring it unless it was changed meanwhile.
		double original = this.animationSpeed;
		// For example, animationSpeed 1.0 with multiplier 1.5 gives 1.5 during the call and 1.0
		// again afterwards.
		double scaled = original * speed;
		this.animationSpeed = scaled;
		try {
			return super.checkControllerState(animatable, renderState, manager, model);
		} finally {
			if (this.animationSpeed == scaled)
				this.animationSpeed = original;
		}
	}
}

/*
 * Lets callers replay an animation so that it blends from whatever was playing, even when the same
 * animation is requested again. Plain controllers just get setAnimation.
 */
package net.lanvirel.client.animation;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;

public class TransitionAnimationController<T extends GeoAnimatable> extends AnimationController<T> {

	public TransitionAnimationController(String name, int transitionTicks, AnimationStateHandler<T> animationHandler) {
		super(name, transitionTicks, animationHandler);
	}

	public static void play(AnimationController<?> controller, RawAnimation animation) {
		if (controller instanceof TransitionAnimationController<?> transition)
			transition.restartWithTransition(animation);
		else
			controller.setAnimation(animation);
	}

	private void restartWithTransition(RawAnimation animation) {
		// The source point is captured before setAnimation and reapplied after it. With no current
		// or earlier point, transitionFromPoint is left as setAnimation set it.
		var source = this.animationPoint != null ? this.animationPoint : this.transitionFromPoint;
		// Clear the current raw animation so setAnimation also restarts an identical one,
		// then transition from the previously playing point.
		if (animation.equals(this.currentRawAnimation))
			this.currentRawAnimation = null;
		this.setAnimation(animation);
		if (source != null)
			this.transitionFromPoint = source;
	}
}

/*
 * Adds a reset hook on top of the masked, speed-scaled controller, so callers can clear it before
 * an override.
 */
package net.lanvirel.client.animation;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animation.AnimationController;

public class TotalAnimationController<T extends GeoAnimatable> extends MovementSpeedController<T> {

	public TotalAnimationController(T animatable, String name, int transitionTicks, AnimationStateHandler<T> animationHandler) {
		super(name, transitionTicks, animationHandler);
	}

	public void clearForOverride() {
		// Reset the controller so the next animation starts cleanly.
		this.reset();
	}

	/**
	 * Does nothing for controllers of any other type.
	 */
	public static void clear(AnimationController<?> controller) {
		if (controller instanceof TotalAnimationController<?> own)
			own.clearForOverride();
	}
}

// Stand-in for the host (GeckoLib 5), not the real class: only the members that the mod's code calls.
package com.geckolib.animation.state;

import com.geckolib.renderer.base.GeoRenderState;

import java.util.Map;
import java.util.function.DoubleUnaryOperator;

public record ControllerState(AnimationPoint animationPoint, AnimationPoint prevAnimationPoint, double transitionTime, int transitionTicks, boolean transitionDone,
		DoubleUnaryOperator easingOverride, GeoRenderState renderState, Map<String, Double> queryValues) {
}

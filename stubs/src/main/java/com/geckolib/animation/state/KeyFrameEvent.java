// Stand-in for the host (GeckoLib 5), not the real class: only the members that the mod's code calls.
package com.geckolib.animation.state;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animation.AnimationController;

public record KeyFrameEvent<T extends GeoAnimatable, E>(T animatable, double animationTick, AnimationController<T> controller, E keyframeData) {
}

// Stand-in for the host (GeckoLib 5), not the real class: only the members that the mod's code calls.
package com.geckolib.cache.animation;

import com.geckolib.loading.math.MathValue;

public record Keyframe(double startTick, double length, MathValue startValue, MathValue endValue) {
}

// Stand-in for the host (GeckoLib 5), not the real class: only the members that the mod's code calls.
package com.geckolib.animation.state;

import com.geckolib.animation.object.LoopType;
import com.geckolib.cache.animation.Animation;

import java.util.function.DoubleUnaryOperator;

public record AnimationPoint(Animation animation, DoubleUnaryOperator easingOverride, LoopType loopType, double animTime, int[][][] keyFramePoints) {
	public boolean hasFinished() {
		LoopType loop = this.loopType == LoopType.DEFAULT ? this.animation.loopType() : this.loopType;
		return loop != LoopType.LOOP && this.animTime >= this.animation.length();
	}
}

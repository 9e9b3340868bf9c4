// Stand-in for the host (GeckoLib 5), not the real class: only the members that the mod's code calls.
package com.geckolib.cache.animation;

import com.geckolib.animation.object.LoopType;
import com.geckolib.cache.animation.keyframeevent.ParticleKeyframeData;

import java.util.Set;

public record Animation(String name, double length, LoopType loopType, BoneAnimation[] boneAnimations, Set<String> usedVariables, KeyframeMarkers keyframeMarkers) {
	public record KeyframeMarkers(ParticleKeyframeData[] particles) {
	}
}

// Stand-in for the host (GeckoLib 5), not the real class: only the members that the mod's code calls.
package com.geckolib.cache.animation;

import java.util.Map;

public record BakedAnimations(Map<String, Animation> animations) {
	public Animation getAnimation(String name) {
		return this.animations.get(name);
	}
}

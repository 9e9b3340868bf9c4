// Stand-in for the host (GeckoLib 5), not the real class: only the members that the mod's code calls.
package com.geckolib.cache.animation.keyframeevent;

public class ParticleKeyframeData {
	private final double startTick;
	private final String effect;

	public ParticleKeyframeData(double startTick, String effect) {
		this.startTick = startTick;
		this.effect = effect;
	}

	public double getStartTick() {
		return this.startTick;
	}

	public String getEffect() {
		return this.effect;
	}
}

// Stand-in for the host (GeckoLib 5), not the real class: only the members that the mod's code calls.
package com.geckolib.cache.animation.keyframeevent;

public class ParticleKeyframeData {
	private final double startTick;
	private final String effect;
	private final String locator;
	private final String script;

	public ParticleKeyframeData(double startTick, String effect, String locator, String script) {
		this.startTick = startTick;
		this.effect = effect;
		this.locator = locator;
		this.script = script;
	}

	public double getStartTick() {
		return this.startTick;
	}

	public String getEffect() {
		return this.effect;
	}

	public String getLocator() {
		return this.locator;
	}

	public String script() {
		return this.script;
	}
}

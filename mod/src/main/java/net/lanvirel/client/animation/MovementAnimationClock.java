package net.lanvirel.client.animation;

import java.util.Objects;

public final class MovementAnimationClock {

	private double previous;
	private double output;
	private String clip = "";
	private boolean scaled;

	/**
	 * Returns an animation time that advances at factor times the raw rate, continuing from the
	 * last output instead of jumping.
	 */
	public double sample(double rawTime, String clipName, double factor, boolean transition) {
		if (!Double.isFinite(rawTime)) {
			this.scaled = false;
			return rawTime;
		}
		if (transition || !Double.isFinite(factor) || factor < 0.0) {
			// Transitions and invalid factors pass the time through unscaled.
			this.scaled = false;
			this.output = rawTime;
			this.previous = rawTime;
			this.clip = clipName;
			return rawTime;
		}
		// On a new clip or a restart, rescale from the observed value; afterwards scale only the advance
		// since the previous sample.
		if (!this.scaled || !Objects.equals(this.clip, clipName) || rawTime < this.previous) {
			this.output = rawTime * factor;
			this.scaled = true;
		} else {
			this.output += (rawTime - this.previous) * factor;
		}
		this.previous = rawTime;
		this.clip = clipName;
		return this.output;
	}

	public static double factor(double dx, double dy, double dz, boolean vertical, double blocksToCycles) {
		if (!Double.isFinite(dx) || !Double.isFinite(dy) || !Double.isFinite(dz) || !Double.isFinite(blocksToCycles) || blocksToCycles < 0.0)
			return 1.0;
		double distance = Math.sqrt(dx * dx + dz * dz + (vertical ? dy * dy : 0.0));
		// Horizontal speed, plus vertical when asked, times blocks per cycle, capped at 16. For
		// example, a 0.3 by 0.4 step at factor 2 gives 1.0.
		return Double.isFinite(distance) ? Math.min(16.0, distance * blocksToCycles) : 1.0;
	}
}

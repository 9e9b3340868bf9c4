/*
 * Declares a per-animation multiplier; the static overloads derive one from a velocity.
 */
package net.lanvirel.entity;

public interface MovementAnimationAccess {
	double movementAnimationMultiplier(String animationName);

	/**
	 * Horizontal speed, plus y when includeVertical, times speedFactor, capped at 16: x 3, z 4,
	 * factor 0.5 gives 2.5. Non-finite input, a negative factor or an overflowing square returns
	 * 1.
	 */
	static double factor(double x, double y, double z, boolean includeVertical, double speedFactor) {
		if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z) || !Double.isFinite(speedFactor) || speedFactor < 0)
			return 1;
		double speed = Math.sqrt(x * x + z * z + (includeVertical ? y * y : 0));
		return Double.isFinite(speed) ? Math.min(16, speed * speedFactor) : 1;
	}

	static double factor(double x, double y, double z, boolean includeVertical, double speedFactor, double maximumMultiplier) {
		double maximum = Double.isFinite(maximumMultiplier) ? Math.max(0, Math.min(16, maximumMultiplier)) : 16;
		return Math.min(maximum, factor(x, y, z, includeVertical, speedFactor));
	}

	static double factor(double x, double y, double z, boolean includeVertical, double speedFactor, double minimumMultiplier, double maximumMultiplier) {
		double maximum = Double.isFinite(maximumMultiplier) ? Math.max(0, Math.min(16, maximumMultiplier)) : 16;
		// Both bounds are clamped into 0..16, the minimum at most the maximum, and they also bound
		// the fallback 1: maximum 0.5 yields 0.5.
		double minimum = Double.isFinite(minimumMultiplier) ? Math.max(0, Math.min(maximum, minimumMultiplier)) : 0;
		return Math.max(minimum, factor(x, y, z, includeVertical, speedFactor, maximum));
	}
}

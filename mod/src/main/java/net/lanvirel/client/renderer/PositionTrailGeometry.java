package net.lanvirel.client.renderer;

import java.util.Arrays;
import java.util.List;

/**
 * Dependency-free endpoint and mesh math for position effects.
 */
public final class PositionTrailGeometry {
	private PositionTrailGeometry() {}

	/** Tessellated mesh: x, y, z per vertex and one ARGB colour per vertex. */
	public record Mesh(double[] xyz, int[] colors) {}

	/**
	 * The two endpoints of a span of the given width (clamped to [0, 64]) centred on the position and
	 * oriented by yaw, pitch and roll in degrees. Width 0 collapses both points together. Returns null
	 * for non-finite input.
	 */
	public static BladeTrailHistory.V[] endpoints(double x, double y, double z,
			double yaw, double pitch, double roll, double width) {
		if (!(Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)
				&& Double.isFinite(yaw) && Double.isFinite(pitch) && Double.isFinite(roll) && Double.isFinite(width)))
			return null;
		// The modulo keeps large angles small before conversion to radians; the sign is kept.
		double yawRadians = Math.toRadians(yaw % 360.0);
		double pitchRadians = Math.toRadians(pitch % 360.0);
		double rollRadians = Math.toRadians(roll % 360.0);
		double half = Math.max(0.0, Math.min(64.0, width)) * 0.5;
		double siny = Math.sin(yawRadians);
		double cosy = Math.cos(yawRadians);
		double sinx = Math.sin(pitchRadians);
		double cosx = Math.cos(pitchRadians);
		double sinz = Math.sin(rollRadians);
		double cosz = Math.cos(rollRadians);
		// This is the rotated unit X axis scaled by half the width, so the endpoints are the
		// centre ± this offset.
		double ox = (cosy * cosz - siny * sinx * sinz) * half;
		double oy = cosx * sinz * half;
		double oz = (siny * cosz + cosy * sinx * sinz) * half;
		return new BladeTrailHistory.V[] {
			new BladeTrailHistory.V(x - ox, y - oy, z - oz),
			new BladeTrailHistory.V(x + ox, y + oy, z + oz)
		};
	}

	public static Mesh mesh(List<BladeTrailHistory.Sample> samples, double now, double lifetime, int base) {
		return mesh(samples, now, lifetime, base, 0.0, 0.0);
	}

	/**
	 * Normalized Beta-curve taper, with head and tail clamped to [0, 8]. Zero/zero returns exactly 1.
	 * Otherwise t^tail * (1 - t)^head is divided by its value at the mode tail/(head+tail), so the peak
	 * is exactly 1.
	 */
	public static double profile(double t, double head, double tail) {
		head = Double.isFinite(head) ? Math.max(0, Math.min(8, head)) : 0;
		tail = Double.isFinite(tail) ? Math.max(0, Math.min(8, tail)) : 0;
		if (head == 0 && tail == 0)
			return 1.0;
		t = Math.max(0, Math.min(1, t));
		double peak = tail / (head + tail);
		// The mode of the curve is used as the divisor. For example, with head=tail=1 the peak is
		// at 0.5, where 0.5*0.5 = 0.25, so t=0.5 maps to 1.
		double peakValue = (tail == 0 ? 1.0 : Math.pow(peak, tail)) * (head == 0 ? 1.0 : Math.pow(1.0 - peak, head));
		// An exponent of 0 is treated as the factor 1, which avoids Math.pow(0, 0) at the ends.
		// The clamp removes rounding overshoot.
		return Math.max(0, Math.min(1, ((tail == 0 ? 1.0 : Math.pow(t, tail)) * (head == 0 ? 1.0 : Math.pow(1.0 - t, head)) / peakValue)));
	}

	private static BladeTrailHistory.V[] taper(BladeTrailHistory.Sample sample, double t, double head, double tail) {
		double s = profile(t, head, tail);
		BladeTrailHistory.V a = sample.base(), b = sample.tip();
		// The sample is shrunk about its midpoint by s, so s=0 collapses base and tip into one
		// point.
		double cx = (a.x() + b.x()) * .5, cy = (a.y() + b.y()) * .5, cz = (a.z() + b.z()) * .5;
		return new BladeTrailHistory.V[]{
			new BladeTrailHistory.V(cx + (a.x() - cx) * s, cy + (a.y() - cy) * s, cz + (a.z() - cz) * s),
			new BladeTrailHistory.V(cx + (b.x() - cx) * s, cy + (b.y() - cy) * s, cz + (b.z() - cz) * s)
		};
	}

	public static Mesh mesh(List<BladeTrailHistory.Sample> samples, double now, double lifetime,
			int base, double head, double tail) {
		if (samples.size() < 2)
			return null;
		// Room is reserved for the most output: 8 vertices per segment (two windings), with 3
		// coordinates each, so 24 doubles.
		double[] pos = new double[(samples.size() - 1) * 24];
		int[] color = new int[(samples.size() - 1) * 8];
		int n = 0;
		BladeTrailHistory.V[][] local = null;
		if (head > 0 || tail > 0) {
			local = new BladeTrailHistory.V[samples.size()][];
			double t0 = samples.get(0).time(), span = samples.get(samples.size() - 1).time() - t0;
			for (int s = 0; s < samples.size(); s++)
				local[s] = taper(samples.get(s), span > 1e-9 ? (samples.get(s).time() - t0) / span : s == 0 ? 0 : 1, head, tail);
		}
		for (int p = 1; p < samples.size(); p++) {
			BladeTrailHistory.Sample a = samples.get(p - 1), b = samples.get(p);
			// Segments that did not move are skipped so no zero-area quads are drawn; the arrays
			// are trimmed to n afterwards.
			if (a.base().distance(b.base()) < 1.0E-14 && a.tip().distance(b.tip()) < 1.0E-14)
				continue;
			BladeTrailHistory.V[] v = local == null
				? new BladeTrailHistory.V[]{a.base(), a.tip(), b.tip(), b.base()}
				: new BladeTrailHistory.V[]{local[p - 1][0], local[p - 1][1], local[p][1], local[p][0]};
			int ca = fade(base, now, a.time(), lifetime), cb = fade(base, now, b.time(), lifetime);
			// Both windings of the quad, so the strip is visible from either side.
			for (int i : new int[]{0, 1, 2, 3, 3, 2, 1, 0}) {
				pos[n * 3] = v[i].x();
				pos[n * 3 + 1] = v[i].y();
				pos[n * 3 + 2] = v[i].z();
				// Indices 0 and 1 are the earlier sample's vertices and take its faded colour.
				color[n++] = i < 2 ? ca : cb;
			}
		}
		return n == 0 ? null : new Mesh(Arrays.copyOf(pos, n * 3), Arrays.copyOf(color, n));
	}

	private static int fade(int color, double now, double time, double lifetime) {
		// Alpha falls linearly with age: it is full at age 0 and zero at age ≥ lifetime. For
		// example, alpha 255 at half the lifetime gives 127.
		int alpha = (int)((color >>> 24) * Math.max(0, Math.min(1, 1 - (now - time) / lifetime)));
		return (color & 0xffffff) | (alpha << 24);
	}
}

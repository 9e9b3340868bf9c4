/*
 * Builds a closed tube mesh around a trail of samples. endpoints records two diameters per sample,
 * one from the given roll and one from roll plus 90. mesh turns each sample into a ring of points
 * around its center and narrows the ring by PositionTrailGeometry.profile along the trail. It
 * fades alpha by sample age and joins neighbouring rings with double-sided quads, adding flat caps
 * at ends whose radius is not zero. Cosine and sine tables for 3 to 16 sides are computed once in
 * the static block.
 */
package net.lanvirel.client.renderer;

import java.util.List;

public final class TubeTrailGeometry {
	private TubeTrailGeometry() {
	}

	/**
	 * Indexed by side count; rows 0 to 2 stay null, which is why mesh clamps sides into 3..16.
	 */
	private static final double[][] COS;
	private static final double[][] SIN;

	static {
		COS = new double[17][];
		SIN = new double[17][];
		for (int sides = 3; sides <= 16; sides++) {
			COS[sides] = new double[sides];
			SIN[sides] = new double[sides];
			for (int i = 0; i < sides; i++) {
				double a = 2 * Math.PI * i / sides;
				COS[sides][i] = Math.cos(a);
				SIN[sides][i] = Math.sin(a);
			}
		}
	}

	public static BladeTrailHistory.V[] endpoints(double x, double y, double z, double yaw, double pitch,
			double roll, double width) {
		BladeTrailHistory.V[] right = PositionTrailGeometry.endpoints(x, y, z, yaw, pitch, roll, width);
		// The second pair uses roll shifted by 90 degrees; mesh reads right as points 0-1 and up
		// as points 2-3.
		BladeTrailHistory.V[] up = PositionTrailGeometry.endpoints(x, y, z, yaw, pitch, (roll % 360.0) + 90.0,
				width);
		// If either pair is null, no points are returned.
		if (right == null || up == null)
			return null;
		return new BladeTrailHistory.V[]{right[0], right[1], up[0], up[1]};
	}

	/**
	 * Midpoint of the sample's base and its second point.
	 */
	private static BladeTrailHistory.V center(BladeTrailHistory.Sample sample) {
		BladeTrailHistory.V base = sample.base();
		BladeTrailHistory.V tip = sample.points().get(1);
		return new BladeTrailHistory.V((base.x() + tip.x()) * 0.5, (base.y() + tip.y()) * 0.5,
				(base.z() + tip.z()) * 0.5);
	}

	public static PositionTrailGeometry.Mesh mesh(List<BladeTrailHistory.Sample> samples, double now,
			double lifetime, int color, double headLength, double tailLength, int sides) {
		if (samples.size() < 2)
			return null;
		// Clamping keeps table lookups valid, for example 20 becomes 16 and 1 becomes 3.
		sides = Math.max(3, Math.min(16, sides));
		int n = samples.size();
		BladeTrailHistory.V[][] rings = new BladeTrailHistory.V[n][sides];
		BladeTrailHistory.V[] centers = new BladeTrailHistory.V[n];
		int[] colors = new int[n];
		double[] factors = new double[n];
		double oldest = samples.get(0).time();
		// Sample 0 is treated as the oldest and the last sample as the newest.
		double span = samples.get(n - 1).time() - oldest;
		for (int i = 0; i < n; i++) {
			BladeTrailHistory.Sample sample = samples.get(i);
			// A single sample without exactly four points discards the whole mesh.
			if (sample.points().size() != 4)
				return null;
			BladeTrailHistory.V c = center(sample);
			centers[i] = c;
			// For times 10, 12 and 14, progress is 0, 0.5 and 1. With a near-zero span, the first
			// sample gets 0 and the rest get 1.
			double progress = span > 1e-9 ? (sample.time() - oldest) / span : (i == 0 ? 0 : 1);
			double factor = PositionTrailGeometry.profile(progress, headLength, tailLength);
			factors[i] = factor;
			colors[i] = fade(color, now, sample.time(), lifetime);
			BladeTrailHistory.V a0 = sample.points().get(0);
			BladeTrailHistory.V a1 = sample.points().get(1);
			BladeTrailHistory.V b0 = sample.points().get(2);
			BladeTrailHistory.V b1 = sample.points().get(3);
			// Half of each diameter becomes a radius vector, so a factor of 1 gives a ring whose
			// radius is half the recorded width.
			double rx = (a1.x() - a0.x()) * 0.5;
			double ry = (a1.y() - a0.y()) * 0.5;
			double rz = (a1.z() - a0.z()) * 0.5;
			double ux = (b1.x() - b0.x()) * 0.5;
			double uy = (b1.y() - b0.y()) * 0.5;
			double uz = (b1.z() - b0.z()) * 0.5;
			for (int j = 0; j < sides; j++) {
				double co = COS[sides][j] * factor;
				double si = SIN[sides][j] * factor;
				// Point j lies at center + r·cos + u·sin; a factor of 0 collapses the ring onto
				// the center.
				rings[i][j] = new BladeTrailHistory.V(c.x() + rx * co + ux * si, c.y() + ry * co + uy * si,
						c.z() + rz * co + uz * si);
			}
		}
		// Pairs whose centers sit within 1e-14 of each other add no segment; this count must match
		// the loop below so the arrays fit exactly.
		int segments = 0;
		for (int i = 1; i < n; i++)
			if (centers[i - 1].distance(centers[i]) >= 1e-14)
				segments++;
		if (segments == 0)
			return null;
		// Caps are drawn only at ends whose profile factor is above 1e-12.
		int caps = (factors[0] > 1e-12 ? 1 : 0) + (factors[n - 1] > 1e-12 ? 1 : 0);
		// Each quad writes 8 vertices of 3 doubles. With 5 segments, 2 caps and 8 sides, the array
		// holds 7·8·24 = 1344 doubles for 448 vertices.
		double[] xyz = new double[(segments + caps) * sides * 24];
		int[] rgba = new int[xyz.length / 3];
		int cursor = 0;
		for (int i = 1; i < n; i++) {
			if (centers[i - 1].distance(centers[i]) < 1e-14)
				continue;
			for (int j = 0; j < sides; j++) {
				int next = (j + 1) % sides;
				cursor = quad(xyz, rgba, cursor, rings[i - 1][j], rings[i - 1][next], rings[i][next], rings[i][j],
						colors[i - 1], colors[i]);
			}
		}
		if (cursor == 0)
			return null;
		for (int end : new int[]{0, n - 1}) {
			if (factors[end] <= 1e-12)
				continue;
			for (int j = 0; j < sides; j++) {
				int next = (j + 1) % sides;
				// Two corners at the center make each cap quad a triangle, so the cap is a fan.
				cursor = quad(xyz, rgba, cursor, centers[end], rings[end][j], rings[end][next], centers[end],
						colors[end], colors[end]);
			}
		}
		return new PositionTrailGeometry.Mesh(xyz, rgba);
	}

	private static int quad(double[] xyz, int[] colors, int cursor, BladeTrailHistory.V a,
			BladeTrailHistory.V b, BladeTrailHistory.V c, BladeTrailHistory.V d, int ca, int cb) {
		// The quad is written a-b-c-d and then d-c-b-a, giving both windings so it shows from
		// either side; a and b take color ca, c and d take cb.
		cursor = vertex(xyz, colors, cursor, a, ca);
		cursor = vertex(xyz, colors, cursor, b, ca);
		cursor = vertex(xyz, colors, cursor, c, cb);
		cursor = vertex(xyz, colors, cursor, d, cb);
		cursor = vertex(xyz, colors, cursor, d, cb);
		cursor = vertex(xyz, colors, cursor, c, cb);
		cursor = vertex(xyz, colors, cursor, b, ca);
		cursor = vertex(xyz, colors, cursor, a, ca);
		return cursor;
	}

	private static int vertex(double[] xyz, int[] colors, int cursor, BladeTrailHistory.V p, int color) {
		xyz[cursor * 3] = p.x();
		xyz[cursor * 3 + 1] = p.y();
		xyz[cursor * 3 + 2] = p.z();
		colors[cursor] = color;
		return cursor + 1;
	}

	private static int fade(int color, double now, double then, double lifetime) {
		// Alpha falls linearly with age. With alpha 200, lifetime 10 and age 5 it becomes 100;
		// ages beyond the lifetime clamp to 0.
		int alpha = (int) ((color >>> 24)
				* Math.max(0.0, Math.min(1.0, 1.0 - (now - then) / lifetime)));
		// RGB bits are kept and only the top byte is replaced.
		return (color & 0x00FFFFFF) | (alpha << 24);
	}
}

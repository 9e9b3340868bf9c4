package net.lanvirel.client.renderer;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;

public final class BladeTrailHistory {
	public record V(double x, double y, double z) {
		boolean finite() {
			return Double.isFinite(this.x) && Double.isFinite(this.y) && Double.isFinite(this.z);
		}

		/**
		 * Returns the squared distance, so thresholds compared against it are squared lengths:
		 * 4096.0 means 64 blocks and 1e-12 means 1e-6.
		 */
		double distance(V o) {
			double ox = this.x - o.x;
			double oy = this.y - o.y;
			double oz = this.z - o.z;
			return ox * ox + oy * oy + oz * oz;
		}

		/**
		 * Moves this point toward center by the given fraction: scale 0 returns this point, scale
		 * 1 returns center, and scale 2 mirrors this point through center.
		 */
		V width(V center, double scale) {
			return new V(this.x + (center.x - this.x) * scale, this.y + (center.y - this.y) * scale,
					this.z + (center.z - this.z) * scale);
		}
	}

	public record Sample(double time, List<V> points) {
		public V base() {
			return this.points.get(0);
		}

		public V tip() {
			return this.points.get(this.points.size() - 1);
		}
	}

	private final ArrayDeque<Sample> samples = new ArrayDeque<>();

	/**
	 * Empties the history.
	 */
	public void clear() {
		this.samples.clear();
	}

	/**
	 * Removes expired or excess samples.
	 *
	 * @param now     currently sampled game time
	 * @param seconds maximum age
	 * @param max     maximum number of retained samples
	 */
	public void prune(double now, double seconds, int max) {
		// Drops samples from the oldest end while they are older than seconds, stamped later than
		// now (time went backwards), or over the max count.
		while (!this.samples.isEmpty() && (now - this.samples.peekFirst().time() > seconds
				|| now < this.samples.peekFirst().time() || this.samples.size() > max))
			this.samples.removeFirst();
	}

	/**
	 * Records a normal two-point blade sample.
	 *
	 * @param now     currently sampled game time
	 * @param base    weapon handle reference point
	 * @param tip     weapon tip reference point
	 * @param seconds maximum retained sample age
	 * @param max     maximum number of retained samples
	 */
	public void sample(double now, V base, V tip, double seconds, int max) {
		if (base != null && tip != null)
			this.sample(now, new V[]{base, tip}, seconds, max);
	}

	/**
	 * Records one spatially coherent polyline.
	 *
	 * @param now     currently sampled game time
	 * @param points  spatially ordered world-space reference points
	 * @param seconds maximum retained sample age
	 * @param max     maximum number of retained samples
	 */
	public void sample(double now, V[] points, double seconds, int max) {
		// Rejects a non-finite time, or a polyline with fewer than 2 or more than 16 points,
		// without touching the existing history.
		if (!Double.isFinite(now) || points == null || points.length < 2 || points.length > 16)
			return;
		boolean length = false;
		for (int i = 0; i < points.length; i++) {
			if (points[i] == null || !points[i].finite())
				return;
			// A sample is only kept if some consecutive pair of points is more than 1e-6 apart, so
			// a fully collapsed polyline never enters the history.
			if (i > 0 && points[i].distance(points[i - 1]) > 1e-12)
				length = true;
		}
		if (!length)
			return;
		this.prune(now, seconds, max);
		Sample last = this.samples.peekLast();
		if (last != null) {
			// A point-count change, a gap over 5 time units, or any point jumping more than 64
			// blocks breaks continuity, so the history restarts instead of bridging it.
			boolean reset = last.points().size() != points.length || now - last.time() > 5.0;
			for (int i = 0; !reset && i < points.length; i++)
				reset = points[i].distance(last.points().get(i)) > 4096.0;
			if (reset) {
				this.clear();
			}
		}
		last = this.samples.peekLast();
		// Samples closer than 0.16 apart are merged: the newest replaces the last one but keeps
		// its timestamp, so spacing stays at least 0.16.
		if (last != null && now - last.time() < 0.16) {
			this.samples.removeLast();
			now = last.time();
		}
		// The points are copied into an immutable list so later edits to the caller's array cannot
		// change stored samples.
		this.samples.addLast(new Sample(now, List.copyOf(Arrays.asList(points))));
		this.prune(now, seconds, max);
	}

	/**
	 * Prunes the history and returns an immutable snapshot for mesh construction.
	 *
	 * @param now     currently sampled game time
	 * @param seconds maximum retained sample age
	 * @param max     maximum number of retained samples
	 * @return immutable history snapshot
	 */
	public List<Sample> snapshot(double now, double seconds, int max) {
		this.prune(now, seconds, max);
		return List.copyOf(this.samples);
	}
}

/*
 * Keeps timed burst effects keyed by string, each growing in scale from a start size towards a
 * target and then fading out, and turns them into per-frame draw records carrying the current
 * scale and alpha. Shapes are reference-counted across all stores, so a dispose request for a
 * shape still in use waits until the last burst holding it is gone. Each store adds itself to a
 * shared list that is swept on every client tick, and a store drops its bursts whenever the client
 * level changes.
 */
package net.lanvirel.client.renderer;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Client-side transient burst effects with reference-counted shape disposal. */
public final class ImpactBurstSupport<T> {
	private static final class Hold {
		int refs;
		Runnable dispose;
	}

	/**
	 * Counts by identity, so equal but distinct shape objects are tracked apart.
	 */
	private static final IdentityHashMap<Object, Hold> HOLDS = new IdentityHashMap<>();
	private static final List<ImpactBurstSupport<?>> STORES = new ArrayList<>();
	private static boolean installed;

	private static void install() {
		if (installed)
			return;
		installed = true;
		// Expire bursts every client tick, even when nothing draws them.
		NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> sweepAll());
	}

	private static void sweepAll() {
		for (ImpactBurstSupport<?> store : STORES)
			store.sweep();
	}

	/**
	 * Runs the action now when no burst holds the shape, otherwise stores it to run when the count
	 * reaches zero; a later call replaces a pending action.
	 */
	public static void dispose(Object shape, Runnable action) {
		if (shape == null)
			return;
		Hold h = HOLDS.get(shape);
		if (h == null)
			action.run();
		else
			h.dispose = action;
	}

	private static void retain(Object shape) {
		HOLDS.computeIfAbsent(shape, k -> new Hold()).refs++;
	}

	private static void release(Object shape) {
		Hold h = HOLDS.get(shape);
		if (h == null || --h.refs != 0)
			return;
		HOLDS.remove(shape);
		if (h.dispose != null)
			h.dispose.run();
	}

	public static final class Draw<T> {
		public final T shape;
		public final Object material;
		public final double x;
		public final double y;
		public final double z;
		public final float yaw;
		public final float pitch;
		public final float roll;
		public final float xs;
		public final float ys;
		public final float zs;
		public final int color;

		Draw(Burst<T> b, double scale, int alpha) {
			shape = b.shape;
			material = b.material;
			x = b.x;
			y = b.y;
			z = b.z;
			yaw = (float) b.yaw;
			pitch = (float) b.pitch;
			roll = (float) b.roll;
			xs = (float) (scale * b.sx);
			ys = (float) (scale * b.sy);
			zs = (float) (scale * b.sz);
			// Keeps the burst's RGB and replaces its alpha byte with the faded value.
			color = (b.color & 0xFFFFFF) | (alpha << 24);
		}
	}

	private static final class Burst<T> {
		T shape;
		Object material;
		String key;
		double born;
		double x;
		double y;
		double z;
		double yaw;
		double pitch;
		double roll;
		double start;
		double target;
		double speed;
		double threshold;
		double fade;
		double sx = 1;
		double sy = 1;
		double sz = 1;
		int color;
	}

	private final LinkedHashMap<String, Burst<T>> bursts = new LinkedHashMap<>();
	private Object world;

	public ImpactBurstSupport() {
		STORES.add(this);
		install();
	}

	private boolean scope() {
		Minecraft mc = Minecraft.getInstance();
		if (!mc.isSameThread())
			return false;
		if (world != mc.level) {
			clear();
			world = mc.level;
		}
		return world != null;
	}

	/**
	 * Game time in ticks plus the partial tick, clamped to 0..1, with non-finite values counting
	 * as 0.
	 */
	private double time(float partial) {
		return Minecraft.getInstance().level.getGameTime()
				+ Math.max(0, Math.min(1, Float.isFinite(partial) ? partial : 0));
	}

	private static boolean finite(double... values) {
		for (double v : values)
			if (!Double.isFinite(v))
				return false;
		return true;
	}

	private static double clamp(double v, double a, double b) {
		return Math.max(a, Math.min(b, v));
	}

	public void spawn(T shape, String key, double x, double y, double z, double yaw, double pitch,
			double roll, double start, double target, double speed, double threshold, double fade,
			double color, float partial) {
		spawn(shape, key, x, y, z, yaw, pitch, roll, start, target, speed, threshold, fade, color, partial, null);
	}

	public void spawn(T shape, String key, double x, double y, double z, double yaw, double pitch,
			double roll, double start, double target, double speed, double threshold, double fade,
			double color, float partial, Object material) {
		if (!scope() || shape == null || key == null || key.isBlank() || key.length() > 256
				|| !finite(x, y, z, yaw, pitch, roll, start, target, speed, threshold, fade, color))
			return;
		Burst<T> b = new Burst<>();
		b.shape = shape;
		b.material = material;
		b.key = key;
		b.x = x;
		b.y = y;
		b.z = z;
		b.yaw = yaw % 360;
		b.pitch = pitch % 360;
		b.roll = roll % 360;
		// start is kept in 0..4096, target is no lower than start, threshold lies between the two,
		// and speed is at least 0.001 so the divisions by it stay finite.
		b.start = clamp(start, 0, 4096);
		b.target = clamp(target, b.start, 4096);
		b.speed = clamp(speed, 0.001, 4096);
		b.threshold = clamp(threshold, b.start, b.target);
		b.fade = clamp(fade, 0, 120);
		// Converting through long keeps the low 32 bits, so 4294967295.0 becomes ARGB 0xFFFFFFFF
		// with alpha 255.
		b.color = (int) (long) color;
		b.born = time(partial);
		// Absolute total lifetime cannot exceed two minutes.
		if ((b.target - b.start) / b.speed + b.fade > 120)
			return;
		// Retaining before releasing the replaced burst matters when both use the same shape: the
		// count stays above zero and no pending dispose fires.
		retain(shape);
		Burst<T> old = bursts.put(key, b);
		if (old != null)
			release(old.shape);
		// Eviction takes the first entry in insertion order, and replacing an existing key keeps
		// its original position.
		while (bursts.size() > 256) {
			Iterator<Burst<T>> it = bursts.values().iterator();
			Burst<T> drop = it.next();
			it.remove();
			release(drop.shape);
		}
	}

	public void dimensions(String key, double x, double y, double z) {
		if (!scope() || !finite(x, y, z))
			return;
		Burst<T> b = bursts.get(key);
		if (b != null) {
			b.sx = clamp(x, 0, 64);
			b.sy = clamp(y, 0, 64);
			b.sz = clamp(z, 0, 64);
		}
	}

	public void remove(String key) {
		if (!scope())
			return;
		Burst<T> b = bursts.remove(key);
		if (b != null)
			release(b.shape);
	}

	/**
	 * Seconds until the scale reaches the threshold, when fading begins; start 0, threshold 2 and
	 * speed 4 give 0.5.
	 */
	private static double fadeStart(Burst<?> b) {
		return (b.threshold - b.start) / b.speed;
	}

	private void sweep() {
		if (!scope())
			return;
		double now = time(0);
		Iterator<Burst<T>> it = bursts.values().iterator();
		while (it.hasNext()) {
			Burst<T> b = it.next();
			double age = (now - b.born) / 20.0;
			// Bursts more than two ticks in the future, as after game time moves backwards, are
			// dropped along with expired ones.
			if (age < -0.10 || age >= fadeStart(b) + b.fade) {
				it.remove();
				release(b.shape);
			}
		}
	}

	public List<Draw<T>> draws(float partial) {
		if (!scope())
			return List.of();
		double now = time(partial);
		ArrayList<Draw<T>> result = new ArrayList<>(bursts.size());
		Iterator<Burst<T>> it = bursts.values().iterator();
		while (it.hasNext()) {
			Burst<T> b = it.next();
			// Example: start 0, threshold 2, target 4, speed 4, fade 1, alpha byte 255. At 1 s the
			// scale is min(4, 4) = 4 and alpha is 1 - 0.5 = 0.5, giving 128; at 1.5 s the burst is
			// removed.
			double age = Math.max(0, (now - b.born) / 20.0);
			double f = fadeStart(b);
			if (now < b.born - 1 || age >= f + b.fade) {
				it.remove();
				release(b.shape);
				continue;
			}
			double alpha = age <= f ? 1 : 1 - ((age - f) / b.fade);
			int a = (int) Math.round((b.color >>> 24) * alpha);
			// Fully transparent bursts are skipped but stay stored until they expire.
			if (a > 0)
				result.add(new Draw<>(b, Math.min(b.target, b.start + age * b.speed), a));
		}
		return result;
	}

	/**
	 * Releases each shape before emptying the map so pending disposes run.
	 */
	private void clear() {
		for (Burst<T> b : bursts.values())
			release(b.shape);
		bursts.clear();
	}
}

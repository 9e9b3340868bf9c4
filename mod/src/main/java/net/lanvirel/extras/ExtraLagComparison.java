/*
 * Runs an A/B/A frame-time comparison driven by per-frame calls. frame() moves one shared Run
 * through settle, baseline, off and restored phases, while allow() lets render gates count their
 * keys during discovery and tells them whether the current muted key or prefix should be skipped.
 * After the baseline, select() picks categories and the most-called keys, mute() hides each one in
 * turn, and each restored window both confirms a trial and becomes the next trial's baseline. Only
 * the thread that delivered the first frame is measured or muted. cancel() and finish() clear the
 * mute and hand a Result to the run's sink, and status() reports either the live phase or the last
 * outcome.
 */
package net.lanvirel.extras;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public final class ExtraLagComparison {
	private ExtraLagComparison() {
	}

	public record Scene(String dimension, double x, double y, double z, double yaw, double pitch, String settings, int entities, int chunks, boolean valid) {
	}

	public record Measures(long frames, double meanMs, double p95Ms, double p99Ms, double fps, boolean changed, String settings) {
	}

	public record Trial(String candidate, long discoveredCalls, Measures before, Measures disabled, Measures restored, double frameTimeReductionPercent,
			double fpsChangePercent, String assessment) {
	}

	public record Result(String outcome, List<Trial> trials, Map<String, Long> discovered, List<String> notes) {
	}

	/**
	 * Collects delivered frame intervals for one measuring phase. It flags itself as changed when
	 * the scene leaves its starting snapshot or the sample cap is reached.
	 */
	private static final class Window {
		final Scene start;
		final ArrayList<Long> frames = new ArrayList<>();
		double sum;
		boolean changed;

		Window(Scene start) {
			this.start = start;
		}

		void add(long nanos, Scene scene) {
			// Holds at most 250,000 samples. Once full, further frames are dropped and the window
			// is marked changed instead of growing.
			if (frames.size() < 250_000) {
				frames.add(nanos);
				sum += nanos;
			} else {
				changed = true;
			}
			// Each frame is compared against the window's first scene, not the previous frame, so
			// slow drift adds up and is caught.
			changed |= changed(start, scene);
		}

		Measures measure() {
			// Sorting in place allows nearest-rank percentiles, with min(n-1, ...) keeping the
			// index in range. With 10 frames, p95 (ceil 9.5 = 10) and p99 (ceil 9.9 = 10) both
			// take index 9, the slowest frame. FPS is 1000 divided by the mean in ms, so 16.67 ms
			// gives about 60 FPS.
			frames.sort(null);
			int n = frames.size();
			double mean = n == 0 ? 0 : sum / n / 1_000_000.0;
			return new Measures(n, mean, n == 0 ? 0 : frames.get(Math.min(n - 1, (int) Math.ceil(n * .95) - 1)) / 1_000_000.0,
					n == 0 ? 0 : frames.get(Math.min(n - 1, (int) Math.ceil(n * .99) - 1)) / 1_000_000.0, mean > 0 ? 1000 / mean : 0, changed, start.settings());
		}
	}

	/**
	 * The single active comparison, or null when idle. It is volatile so that allow() and status()
	 * see it being set or cleared.
	 */
	private static volatile Run run;
	/**
	 * Returned by status() when no run is active, and updated by cancel() and finish().
	 */
	private static volatile String last = "No FPS comparison yet";
	private static final boolean AVAILABLE = false;

	public static synchronized String start(int seconds, int candidates, Consumer<String> log, Consumer<Result> sink) {
		return "Lag diagnosis mode is disabled in workspace settings.";
	}

	public static boolean active() {
		return run != null;
	}

	public static String status() {
		Run r = run;
		return r == null ? last : "FPS comparison: " + r.phase + ", candidate " + (r.index + 1) + "/" + r.selected.size() + " " + r.muted;
	}

	/**
	 * Clears the mute and the run before calling finish(), so allow() stops skipping right away.
	 * It does nothing when no run is active.
	 */
	public static synchronized void cancel(String reason) {
		Run r = run;
		if (r == null)
			return;
		r.muted = "";
		run = null;
		last = "FPS comparison cancelled: " + reason;
		finish(r, last);
	}

	/**
	 * Render gates call this, and true means render. Idle runs and threads other than the claimed
	 * one always render. During discovery every key is counted, but new keys are admitted only
	 * while fewer than 4096 are known. A muted value ending in "/" works as a prefix, so
	 * "particle/" skips "particle/x", while a plain key skips only itself.
	 */
	public static boolean allow(String key) {
		Run r = run;
		if (r == null || r.thread != Thread.currentThread().getId())
			return true;
		if (r.discovering) {
			LongAdder counter = r.discovered.get(key);
			if (counter != null)
				counter.increment();
			else if (r.discovered.size() < 4096)
				r.discovered.computeIfAbsent(key, k -> new LongAdder()).increment();
		}
		String muted = r.muted;
		return muted.isEmpty() || (muted.endsWith("/") ? !key.startsWith(muted) : !key.equals(muted));
	}

	/**
	 * Advances the state machine once per frame. It is synchronized with cancel() so that phase
	 * changes cannot interleave.
	 */
	public static synchronized void frame(long now, Scene scene) {
		Run r = run;
		if (r == null)
			return;
		try {
			// The first frame after a run is set claims the calling thread, fixes the deadline and
			// starts the 2 s discovery/settle phase. That frame is not measured. For example, 5 s
			// windows and 3 candidates give a deadline of 30 + 5 + 3*(10 + 4) = 77 s.
			if (r.thread == 0) {
				r.thread = Thread.currentThread().getId();
				r.started = now;
				r.deadline = now + TimeUnit.SECONDS.toNanos(30L + r.seconds + (long) r.limit * (2L * r.seconds + 4));
				r.phaseStart = now;
				r.lastFrame = now;
				r.anchor = scene;
				r.phase = "BASELINE_SETTLE";
				r.discovering = true;
				r.log.accept("[FPS] Starting: 2s discovery/settle, " + r.seconds + "s baseline, up to " + r.limit + " A/B/A trials.");
				return;
			}
			// Frames from any other thread are ignored, so all intervals come from one render
			// loop.
			if (Thread.currentThread().getId() != r.thread)
				return;
			if (!scene.valid()) {
				cancel("menu, pause, focus loss or missing world; all rendering restored");
				return;
			}
			if (!scene.dimension().equals(r.anchor.dimension())) {
				cancel("dimension changed; all rendering restored");
				return;
			}
			if (now > r.deadline) {
				cancel("deadline exceeded; all rendering restored");
				return;
			}
			// elapsed times the current phase, and interval is the gap since the previous frame,
			// which becomes the sample.
			long elapsed = now - r.phaseStart, interval = now - r.lastFrame;
			r.lastFrame = now;
			// sceneDrift is never cleared. Once the scene leaves the first-frame anchor, every
			// later trial is CONTAMINATED.
			r.sceneDrift |= changed(r.anchor, scene);
			boolean settling = r.phase.endsWith("SETTLE");
			// Settle phases wait 2 s without sampling, then open a fresh window whose start scene
			// is the current frame's scene.
			if (settling) {
				if (elapsed < TimeUnit.SECONDS.toNanos(2))
					return;
				r.window = new Window(scene);
				r.phaseStart = now;
				r.lastFrame = now;
				if (r.phase.equals("BASELINE_SETTLE")) {
					r.phase = "BASELINE";
					r.discovering = false;
				} else if (r.phase.equals("OFF_SETTLE")) {
					r.phase = "OFF";
				} else {
					r.phase = "RESTORED";
				}
				r.log.accept("[FPS] Measuring " + r.phase + " " + r.muted + " for " + r.seconds + "s");
				return;
			}
			// A zero interval (the same timestamp twice) is not recorded.
			if (interval > 0)
				r.window.add(interval, scene);
			if (elapsed < TimeUnit.SECONDS.toNanos(r.seconds))
				return;
			Measures measured = r.window.measure();
			// Discovery ends with the baseline, so candidates are chosen only from keys seen
			// during settle and baseline.
			if (r.phase.equals("BASELINE")) {
				r.discovering = false;
				r.before = measured;
				select(r);
				r.log.accept("[FPS] Baseline: " + describe(measured) + ". Discovered " + r.discovered.size() + " render gates; selected " + r.selected + ".");
				if (r.selected.isEmpty()) {
					run = null;
					finish(r, "No eligible generated render hooks were observed. Regenerate all elements.");
					return;
				}
				mute(r, now);
			} else if (r.phase.equals("OFF")) {
				r.off = measured;
				r.muted = "";
				r.phase = "RESTORE_SETTLE";
				r.phaseStart = now;
				r.log.accept("[FPS] Restored all rendering for confirmation.");
			} else {
				// The baseline averages the before and restored means to offset drift. For
				// example, before 20 ms, restored 22 ms and off 18 ms give a baseline of 21, a
				// reduction of 100*3/21 = 14.29%, and an FPS change of 100*(21/18 - 1) = 16.67%.
				// Drift is 2/20 = 10%, which is under the 15% limit.
				double baseline = (r.before.meanMs() + measured.meanMs()) / 2;
				double reduction = baseline > 0 ? 100 * (baseline - r.off.meanMs()) / baseline : 0;
				double fpsGain = r.off.meanMs() > 0 ? 100 * (baseline / r.off.meanMs() - 1) : 0;
				double drift = r.before.meanMs() > 0 ? Math.abs(measured.meanMs() - r.before.meanMs()) / r.before.meanMs() : 1;
				boolean settingsChanged = !r.before.settings().equals(r.off.settings()) || !r.before.settings().equals(measured.settings());
				// Verdicts are checked in priority order: contamination first, then under 60
				// frames in any window, then restored drift over 15%, then an absolute reduction
				// under 5%, and only after that a positive or non-positive result.
				String assessment = r.sceneDrift || r.before.changed() || r.off.changed() || measured.changed() || settingsChanged ? "CONTAMINATED: camera, settings, chunks or entity population changed"
						: Math.min(r.before.frames(), Math.min(r.off.frames(), measured.frames())) < 60 ? "INCONCLUSIVE: fewer than 60 frames in a window"
								: drift > .15 ? "INCONCLUSIVE: restored baseline drifted by over 15%" : Math.abs(reduction) < 5 ? "INCONCLUSIVE: change below 5% heuristic"
										: reduction > 0 ? "PROMISING: repeat this scene to confirm" : "NO IMPROVEMENT in this trial";
				String candidate = r.selected.get(r.index);
				// A prefix candidate sums the counts of every discovered key that starts with it.
				// A plain key uses its own count, or 0.
				long calls = candidate.endsWith("/")
						? r.discovered.entrySet().stream().filter(e -> e.getKey().startsWith(candidate)).mapToLong(e -> e.getValue().sum()).sum()
						: r.discovered.containsKey(candidate) ? r.discovered.get(candidate).sum() : 0;
				Trial trial = new Trial(candidate, calls, r.before, r.off, measured, reduction, fpsGain, assessment);
				r.trials.add(trial);
				r.log.accept("[FPS RESULT] " + candidate + ": before " + describe(r.before) + " | disabled " + describe(r.off) + " | restored " + describe(measured)
						+ " | frame time " + format(reduction) + "% lower, FPS " + format(fpsGain) + "% change | " + assessment);
				r.index++;
				// The restored window becomes the next trial's before window, so neighbouring
				// trials share their A windows.
				r.before = measured;
				if (r.index >= r.selected.size()) {
					r.muted = "";
					run = null;
					last = "FPS comparison finished; all rendering restored.";
					finish(r, last);
				} else
					mute(r, now);
			}
		} catch (Throwable t) {
			cancel("comparison error: " + t + "; all rendering restored");
		}
	}

	/**
	 * First takes each fixed category prefix, in list order, that matches at least one discovered
	 * key, stopping at limit. It then fills any remaining slots with the highest-count keys,
	 * breaking ties by key name. With limit 3 and keys under glow/, particle/ and block/, only
	 * those three prefixes are chosen.
	 */
	private static void select(Run r) {
		for (String prefix : List.of("glow/", "particle/", "custom/", "item/", "entity/", "block/")) {
			if (r.selected.size() < r.limit && r.discovered.keySet().stream().anyMatch(k -> k.startsWith(prefix)))
				r.selected.add(prefix);
		}
		r.discovered.entrySet().stream().sorted(Comparator.<Map.Entry<String, LongAdder>>comparingLong(e -> e.getValue().sum()).reversed()
				.thenComparing(Map.Entry.comparingByKey())).map(Map.Entry::getKey).filter(k -> !r.selected.contains(k))
				.limit(Math.max(0, r.limit - r.selected.size())).forEach(r.selected::add);
	}

	/**
	 * Mutes the candidate at the current index and re-enters a 2 s settle. Callers check that
	 * index is still within selected.
	 */
	private static void mute(Run r, long now) {
		r.muted = r.selected.get(r.index);
		r.phase = "OFF_SETTLE";
		r.phaseStart = now;
		r.lastFrame = now;
		r.log.accept("[FPS] Trial " + (r.index + 1) + "/" + r.selected.size() + ": hiding " + r.muted + " (2s settle). Simulation continues.");
	}

	/**
	 * Clears the mute and snapshots the trials and per-key call totals into an unmodifiable
	 * Result, along with fixed notes on how to read it.
	 */
	private static void finish(Run r, String outcome) {
		r.muted = "";
		last = outcome;
		r.log.accept("[FPS] " + outcome);
		r.sink.accept(new Result(outcome, List.copyOf(r.trials), r.discovered.entrySet().stream().collect(Collectors.toUnmodifiableMap(Map.Entry::getKey, e -> e.getValue().sum())),
				List.of("Delivered frame intervals, not isolated GPU execution times. Caps, VSync and CPU/GPU bottleneck shifts can mask or change gains.",
						"Automatic selection uses observed generated render-gate counts and broad categories, not a guarantee that the highest-count item is the bottleneck.",
						"Each candidate is tested separately; category and individual results overlap and must not be added together.",
						"Scene checks detect camera/settings/world/loading changes but not every animation, lighting, rebuild or population change. PROMISING is a heuristic, not statistical proof.",
						"Only regenerated supported hooks are controlled. Entity tests also hide their previews where those use the same renderer. No separate vanilla spawner or global vanilla particle hook.",
						"Skipping custom render callbacks can pause their client-side caches/effects. No entity ticks, worldgen or server gameplay procedures are suppressed.")));
	}

	/**
	 * Uses tolerances. The scene counts as changed if position moved over 0.15 units (0.0225 is
	 * 0.15 squared), yaw or pitch moved over 1 degree, settings differ, the entity count moved
	 * beyond max(5, 10% of the start count), or the chunk count moved by more than 2. Yaw is
	 * wrapped, so 359 to 1 counts as a 2-degree turn rather than 358.
	 */
	private static boolean changed(Scene a, Scene b) {
		double dx = b.x() - a.x(), dy = b.y() - a.y(), dz = b.z() - a.z();
		double yaw = b.yaw() - a.yaw(), yawDelta = Math.abs(yaw - 360 * Math.floor((yaw + 180) / 360));
		return dx * dx + dy * dy + dz * dz > .0225 || yawDelta > 1 || Math.abs(b.pitch() - a.pitch()) > 1 || !b.settings().equals(a.settings())
				|| Math.abs(b.entities() - a.entities()) > Math.max(5, a.entities() / 10) || Math.abs(b.chunks() - a.chunks()) > 2;
	}

	private static String format(double value) {
		return String.format(Locale.ROOT, "%.2f", value);
	}

	private static String describe(Measures m) {
		return format(m.meanMs()) + "ms / " + format(m.fps()) + "FPS, p95=" + format(m.p95Ms()) + "ms, p99=" + format(m.p99Ms()) + "ms, n=" + m.frames()
				+ (m.changed() ? " [scene changed]" : "");
	}

	/**
	 * Mutable state of one comparison, mostly written inside synchronized frame() on the claimed
	 * thread. discovered is a ConcurrentHashMap because allow() updates it without the lock.
	 */
	private static final class Run {
		final int seconds, limit;
		final Consumer<String> log;
		final Consumer<Result> sink;
		long thread, started, deadline, phaseStart, lastFrame;
		/**
		 * Volatile because status() and allow() read these without synchronization.
		 */
		volatile String phase = "WAITING", muted = "";
		boolean discovering, sceneDrift;
		Scene anchor;
		Window window;
		Measures before, off;
		int index;
		final Map<String, LongAdder> discovered = new ConcurrentHashMap<>();
		final List<String> selected = new ArrayList<>();
		final List<Trial> trials = new ArrayList<>();

		Run(int seconds, int limit, Consumer<String> log, Consumer<Result> sink) {
			this.seconds = seconds;
			this.limit = limit;
			this.log = log;
			this.sink = sink;
		}
	}
}

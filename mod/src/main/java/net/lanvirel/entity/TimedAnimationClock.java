/*
 * Keeps at most 32 named controllers, each running one timed animation with a start tick, a
 * duration in ticks and a rising playback number. advance stores each controller's elapsed time at
 * the last evaluated tick in previous, and crossed compares that stored value with the current
 * elapsed time. start, stop and crossed call advance first. A controller started since the last
 * advance keeps -1 as its stored value, so its first check still sees a marker at its start tick.
 */
package net.lanvirel.entity;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Bounded per-controller clocks for timed animations. */
public final class TimedAnimationClock {
	public record Entry(String animation, String controller, long start, int duration, long playback) {
	}

	/**
	 * Keyed by controller and kept in insertion order; re-starting a held controller keeps its
	 * place.
	 */
	private final Map<String, Entry> entries = new LinkedHashMap<>();
	/**
	 * Elapsed tick of each controller at the last evaluated tick, or -1 when nothing was reached
	 * yet; crossed uses it as the lower bound of the marker window.
	 */
	private final Map<String, Long> previous = new HashMap<>();
	/** Controllers started since the last marker check of their start tick. */
	private final Set<String> fresh = new HashSet<>();
	/**
	 * Last tick handed to advance; the minimum value means no tick has been evaluated.
	 */
	private long evaluated = Long.MIN_VALUE;
	private long serial;

	public Collection<Entry> entries() {
		return List.copyOf(entries.values());
	}

	public Entry get(String controller) {
		return entries.get(controller);
	}

	public void advance(long now) {
		// Repeated calls for one tick change nothing, so several crossed checks in that tick share
		// one stored value. Example: started at 100 and checked at 100 and 101, the stored value
		// at 101 is 0, so only marker 1 fires then.
		if (now == evaluated)
			return;
		for (Entry entry : entries.values())
			previous.put(entry.controller(),
					evaluated == Long.MIN_VALUE || fresh.contains(entry.controller()) ? -1L : elapsed(entry, evaluated));
		fresh.clear();
		evaluated = now;
	}

	public boolean start(String animation, String controller, int duration, long now) {
		boolean limitedController = controller != null && !controller.isBlank() && controller.length() <= 64;
		// Rejects without side effects: blank or overlong names, durations outside 1..120000, and
		// a new controller when 32 are held; re-starting a held controller is allowed at the
		// limit.
		if (animation == null || animation.isBlank() || animation.length() > 256 || !limitedController || duration < 1
				|| duration > 120000 || !(entries.containsKey(controller) || entries.size() < 32))
			return false;
		advance(now);
		// Pre-increment makes playback numbers start at 1 and rise with each start.
		entries.put(controller, new Entry(animation, controller, now, duration, ++serial));
		previous.put(controller, -1L);
		fresh.add(controller);
		return true;
	}

	public boolean stop(String controller, long now) {
		advance(now);
		previous.remove(controller);
		return entries.remove(controller) != null;
	}

	public boolean active(String controller, long now) {
		Entry entry = get(controller);
		// The end is inclusive: a 20-tick animation started at 100 is active from 100 through 120.
		return entry != null && now >= entry.start() && elapsed(entry, now) <= entry.duration();
	}

	public long elapsed(String controller, long now) {
		Entry entry = get(controller);
		return entry == null ? 0 : Math.max(0, Math.min(entry.duration(), elapsed(entry, now)));
	}

	public boolean crossed(String controller, int marker, long now) {
		advance(now);
		fresh.remove(controller);
		Entry entry = get(controller);
		if (entry == null || marker < 0 || marker > entry.duration() || now < entry.start())
			return false;
		long before = previous.getOrDefault(controller, -1L);
		long current = elapsed(entry, now);
		// Example: before -1 and current 0 fire marker 0 once; on the next tick before is 0, so
		// marker 0 no longer fires.
		return before < marker && current >= marker;
	}

	/** `-1` means not yet reached, so a marker at Tick 0 still fires once. */
	private static long elapsed(Entry entry, long now) {
		return now < entry.start() ? -1 : now - entry.start();
	}

	public double visualTime(String controller, long now, float partial) {
		Entry entry = get(controller);
		if (entry == null)
			return 0;
		// Example: start 100, now 105, partial 0.4 gives 5.4; before the start, -1 plus the
		// fraction is clamped to 0.
		double tick = elapsed(entry, now) + (Float.isFinite(partial) ? Math.max(0, Math.min(1, partial)) : 0);
		return Math.max(0, Math.min(entry.duration(), tick));
	}

	public void replace(Collection<Entry> values, long now) {
		entries.clear();
		previous.clear();
		fresh.clear();
		evaluated = now;
		for (Entry entry : values) {
			if (entry == null || entry.animation() == null || entry.controller() == null
					|| entry.animation().isBlank() || entry.controller().isBlank() || entry.animation().length() > 256
					|| entry.controller().length() > 64 || entry.start() < 0 || entry.playback() <= 0
					|| entry.duration() <= 0 || entry.duration() > 120000 || entries.size() >= 32)
				continue;
			entries.put(entry.controller(), entry);
			// Seeding previous with the elapsed time at now, with evaluated also at now, keeps
			// markers already reached from being reported again.
			previous.put(entry.controller(), elapsed(entry, now));
			// Keeps later start calls numbering above any restored playback value.
			serial = Math.max(serial, entry.playback());
		}
	}
}

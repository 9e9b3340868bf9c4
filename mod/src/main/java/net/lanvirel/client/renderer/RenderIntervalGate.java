/*
 * Rate-limits named actions per owner. Claim returns true on the first call and then only once the
 * requested number of ticks has passed since the last true result. State is kept per owner and
 * name, cleared whenever a different level arrives, and pruned at most every 200 ticks.
 */
package net.lanvirel.client.renderer;

import com.google.common.collect.MapMaker;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

public final class RenderIntervalGate {
	private static final Object WORLD_SCOPE = new Object();

	private static final class Stamp {
		long last, seen, interval;

		Stamp(long tick, long interval) {
			this.last = this.seen = tick;
			this.interval = interval;
		}
	}

	private final ConcurrentMap<Object, Map<String, Stamp>> owners = new MapMaker().weakKeys().makeMap();
	private WeakReference<Object> world = new WeakReference<>(null);
	private long cleaned;

	public boolean claim(Object level, Object owner, String name, long tick, double interval) {
		if (level == null || !Double.isFinite(interval))
			return false;
		// Rounds up and clamps to 1..Integer.MAX_VALUE. For example, 2.5 becomes 3, so a true at
		// tick 10 is followed by false at 11 and 12 and true at 13; zero or a negative value
		// becomes 1.
		long ticks = (long) Math.max(1, Math.min(Integer.MAX_VALUE, Math.ceil(interval)));
		if (world.get() != level) {
			owners.clear();
			world = new WeakReference<>(level);
			cleaned = tick;
		}
		if (tick < cleaned || tick - cleaned >= 200) {
			Iterator<Map<String, Stamp>> iterator = owners.values().iterator();
			while (iterator.hasNext()) {
				Map<String, Stamp> values = iterator.next();
				// Drops stamps unseen for longer than 200 ticks or their own interval, whichever
				// is more, and any seen after the current tick.
				values.values().removeIf(value -> tick < value.seen || tick - value.seen > Math.max(200L, value.interval));
				if (values.isEmpty())
					iterator.remove();
			}
			cleaned = tick;
		}
		if (name == null || name.isBlank())
			name = "calculate";
		Map<String, Stamp> values = owners.computeIfAbsent(owner == null ? WORLD_SCOPE : owner, ignored -> new HashMap<>());
		Stamp value = values.get(name);
		if (value == null) {
			values.put(name, new Stamp(tick, ticks));
			return true;
		}
		value.seen = tick;
		value.interval = ticks;
		if (tick < value.last || tick - value.last >= ticks) {
			value.last = tick;
			return true;
		}
		return false;
	}
}

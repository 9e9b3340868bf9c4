/*
 * Remembers, per owner and name, a current number, the number it replaced and the tick of the last
 * write, so a reader can get the value from before an update made in the current tick. All state
 * is dropped when a different level is passed in. Owners are weak keys, with null meaning a shared
 * world scope, and non-finite numbers are ignored.
 */
package net.lanvirel.client.renderer;

import com.google.common.collect.MapMaker;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

public final class RenderNumberCache {
	private static final class Value {
		double previous, current;
		long tick;

		Value(double number, long tick) {
			previous = current = number;
			this.tick = tick;
		}
	}

	private static final Object WORLD_SCOPE = new Object();
	private final ConcurrentMap<Object, Map<String, Value>> owners = new MapMaker().weakKeys().makeMap();

	private static Object ownerKey(Object owner) {
		return owner == null ? WORLD_SCOPE : owner;
	}

	private WeakReference<Object> world = new WeakReference<>(null);

	private boolean scope(Object level) {
		if (level == null)
			return false;
		if (world.get() != level) {
			owners.clear();
			world = new WeakReference<>(level);
		}
		return true;
	}

	private static String key(String name) {
		return name == null || name.isBlank() ? "value" : name;
	}

	public void set(Object level, Object owner, String name, double number, long tick) {
		if (!scope(level) || !Double.isFinite(number))
			return;
		Map<String, Value> values = owners.computeIfAbsent(ownerKey(owner), ignored -> new HashMap<>());
		String key = key(name);
		Value value = values.get(key);
		if (value == null) {
			values.put(key, new Value(number, tick));
			return;
		}
		// Example: 5 at tick 10 sets previous and current to 5. Then 7 at tick 11 gives previous 5
		// and current 7, and a further 9 at tick 11 only sets current to 9, keeping previous at 5.
		if (value.tick != tick) {
			// Keep the last value as previous only when the update follows on the next tick.
			value.previous = tick == value.tick + 1 ? value.current : number;
			value.tick = tick;
		}
		value.current = number;
	}

	public double get(Object level, Object owner, String name, double fallback, boolean previous, long tick) {
		if (!scope(level))
			return fallback;
		Map<String, Value> values = owners.get(ownerKey(owner));
		if (values == null)
			return fallback;
		Value value = values.get(key(name));
		if (value == null)
			return fallback;
		// With previous 5 and current 9 written at tick 11, asking for previous at tick 11 gives
		// 5, while asking at tick 12 gives 9, because no write happened in that tick.
		return previous && value.tick == tick ? value.previous : value.current;
	}

	public boolean has(Object level, Object owner, String name) {
		if (!scope(level))
			return false;
		Map<String, Value> values = owners.get(ownerKey(owner));
		return values != null && values.containsKey(key(name));
	}

	public void remove(Object level, Object owner, String name) {
		if (!scope(level))
			return;
		Map<String, Value> values = owners.get(ownerKey(owner));
		if (values != null) {
			values.remove(key(name));
			if (values.isEmpty())
				owners.remove(ownerKey(owner));
		}
	}

	public void clear(Object level, Object owner) {
		if (scope(level))
			owners.remove(ownerKey(owner));
	}
}

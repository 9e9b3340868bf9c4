/*
 * Keeps a weak reference to a target for each source object and name, valid for one level at a
 * time. Every method first passes the level through scope, which empties all owners when the level
 * differs from the one last seen. Owners are weak keys, a null source falls back to a shared world
 * scope, and a blank or null name falls back to one default key.
 */
package net.lanvirel.client.renderer;

import com.google.common.collect.MapMaker;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

public final class RenderEntityCache<T> {
	private static final Object WORLD_SCOPE = new Object();

	private static Object owner(Object value) {
		return value == null ? WORLD_SCOPE : value;
	}

	private static String key(String value) {
		return value == null || value.isBlank() ? "entity" : value;
	}

	private final ConcurrentMap<Object, Map<String, WeakReference<T>>> owners = new MapMaker().weakKeys().makeMap();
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

	public void set(Object level, Object source, String name, T target) {
		if (!scope(level))
			return;
		if (target == null) {
			remove(level, source, name);
			return;
		}
		Map<String, WeakReference<T>> values = owners.get(owner(source));
		if (values == null) {
			// Caps the cache at 256 owners and 256 names per owner. Once full, new owners or names
			// are silently dropped, while existing names can still be overwritten.
			if (owners.size() >= 256)
				return;
			values = new HashMap<>();
			owners.put(owner(source), values);
		}
		String key = key(name);
		if (values.size() >= 256 && !values.containsKey(key))
			return;
		values.put(key, new WeakReference<>(target));
	}

	public T get(Object level, Object source, String name) {
		if (!scope(level))
			return null;
		Map<String, WeakReference<T>> values = owners.get(owner(source));
		if (values == null)
			return null;
		WeakReference<T> ref = values.get(key(name));
		T target = ref == null ? null : ref.get();
		// A target that has been garbage collected leaves an empty reference, so the entry is
		// removed here rather than kept.
		if (target == null)
			remove(level, source, name);
		return target;
	}

	public void remove(Object level, Object source, String name) {
		if (!scope(level))
			return;
		Map<String, WeakReference<T>> values = owners.get(owner(source));
		if (values != null) {
			values.remove(key(name));
			if (values.isEmpty())
				owners.remove(owner(source));
		}
	}

	public void clear(Object level, Object source) {
		if (scope(level))
			owners.remove(owner(source));
	}
}

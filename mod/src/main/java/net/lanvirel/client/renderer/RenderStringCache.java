/*
 * Stores string values keyed by owner object and key name, scoped to one level at a time. Every
 * public method first checks the level, and passing a different level object wipes all stored
 * values before the call continues. A null owner maps to one shared slot, a null or blank key maps
 * to the name "value", and a null level makes every call do nothing and return its fallback or
 * false.
 */
package net.lanvirel.client.renderer;

import com.google.common.collect.MapMaker;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

public final class RenderStringCache {
	private static final Object WORLD_SCOPE = new Object();

	/**
	 * Guava weak keys compare owners by identity, and an owner's entry disappears once the owner
	 * is garbage collected; the inner maps are plain HashMaps.
	 */
	private final ConcurrentMap<Object, Map<String, String>> owners = new MapMaker().weakKeys().makeMap();
	/**
	 * Held weakly so the cache never keeps a level alive; once that level is collected, get()
	 * yields null and the next non-null level triggers a clear.
	 */
	private WeakReference<Object> world = new WeakReference<>(null);

	private boolean scope(Object level) {
		if (level == null)
			return false;
		if (this.world.get() != level) {
			this.owners.clear();
			this.world = new WeakReference<>(level);
		}
		return true;
	}

	private static Object owner(Object owner) {
		return owner == null ? WORLD_SCOPE : owner;
	}

	private static String name(String key) {
		return key == null || key.isBlank() ? "value" : key;
	}

	public void set(Object level, Object owner, String key, String value) {
		if (!scope(level))
			return;
		// A null value is stored as an empty string, so has() still reports the key as present.
		this.owners.computeIfAbsent(owner(owner), unused -> new HashMap<>()).put(name(key), value == null ? "" : value);
	}

	public String get(Object level, Object owner, String key, String fallback) {
		if (!scope(level))
			return fallback;
		Map<String, String> values = this.owners.get(owner(owner));
		return values == null ? fallback : values.getOrDefault(name(key), fallback);
	}

	public boolean has(Object level, Object owner, String key) {
		if (!scope(level))
			return false;
		Map<String, String> values = this.owners.get(owner(owner));
		return values != null && values.containsKey(name(key));
	}

	public void remove(Object level, Object owner, String key) {
		if (!scope(level))
			return;
		Map<String, String> values = this.owners.get(owner(owner));
		if (values != null) {
			values.remove(name(key));
			// An owner whose last key was removed is dropped entirely rather than kept with an
			// empty map.
			if (values.isEmpty())
				this.owners.remove(owner(owner));
		}
	}

	public void clear(Object level, Object owner) {
		if (scope(level))
			this.owners.remove(owner(owner));
	}
}

/*
 * Stores named lists per owner object for the current level, with index access taking doubles that
 * are checked before use. The scope method empties everything on a level change, and reset also
 * forgets the level when it is given a null one. The list method creates missing entries while
 * find only looks them up. As a result, reads and index-based writes never create a list, except
 * insert at index 0.
 */
package net.lanvirel.client.renderer;

import com.google.common.collect.MapMaker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

public final class RenderListCache<T> {
	private static final Object WORLD_SCOPE = new Object();
	private final ConcurrentMap<Object, Map<String, ArrayList<T>>> owners = new MapMaker().weakKeys().makeMap();
	private WeakReference<Object> world = new WeakReference<>(null);

	private boolean scope(Object level) {
		if (level == null) {
			reset();
			return false;
		}
		if (world.get() != level) {
			owners.clear();
			world = new WeakReference<>(level);
		}
		return true;
	}

	public void reset() {
		owners.clear();
		world.clear();
	}

	private static Object owner(Object value) {
		return value == null ? WORLD_SCOPE : value;
	}

	private static String name(String key) {
		return key == null || key.isBlank() ? "value" : key;
	}

	public ArrayList<T> find(Object level, Object source, String key) {
		if (!scope(level))
			return null;
		Map<String, ArrayList<T>> values = owners.get(owner(source));
		return values == null ? null : values.get(name(key));
	}

	public ArrayList<T> list(Object level, Object source, String key) {
		if (!scope(level))
			return new ArrayList<>();
		return owners.computeIfAbsent(owner(source), ignored -> new HashMap<>()).computeIfAbsent(name(key), ignored -> new ArrayList<>());
	}

	public void replace(Object level, Object source, String key, List<T> value) {
		if (!scope(level))
			return;
		// The copy is taken before the target is cleared, because the caller may pass the very
		// list returned by list; clearing first would empty the input as well.
		ArrayList<T> copy = value == null ? new ArrayList<>() : new ArrayList<>(value);
		ArrayList<T> target = list(level, source, key);
		target.clear();
		target.addAll(copy);
	}

	private static boolean valid(List<?> list, double index, boolean insert) {
		// An index counts only when it is finite, whole and non-negative. For insert it may equal
		// the size, which appends; otherwise it must be below the size. For example, with size 3,
		// insert accepts 0 to 3 and the other methods accept 0 to 2, while 1.5 is always refused.
		return list != null && Double.isFinite(index) && index == Math.rint(index) && index >= 0 && (insert ? index <= list.size() : index < list.size());
	}

	public void add(Object level, Object source, String key, T value) {
		if (scope(level))
			list(level, source, key).add(value);
	}

	public void insert(Object level, Object source, String key, double index, T value) {
		ArrayList<T> list = find(level, source, key);
		// Inserting at 0 into a missing list creates it, since 0 is the only position valid for an
		// empty list.
		if (list == null && index == 0 && level != null)
			list = list(level, source, key);
		if (valid(list, index, true))
			list.add((int) index, value);
	}

	public void set(Object level, Object source, String key, double index, T value) {
		ArrayList<T> list = find(level, source, key);
		if (valid(list, index, false))
			list.set((int) index, value);
	}

	public T get(Object level, Object source, String key, double index, T fallback) {
		ArrayList<T> list = find(level, source, key);
		if (!valid(list, index, false))
			return fallback;
		T value = list.get((int) index);
		// A stored null element is reported as the fallback too.
		return value == null ? fallback : value;
	}

	public int size(Object level, Object source, String key) {
		ArrayList<T> list = find(level, source, key);
		return list == null ? 0 : list.size();
	}

	public void removeIndex(Object level, Object source, String key, double index) {
		ArrayList<T> list = find(level, source, key);
		if (valid(list, index, false))
			list.remove((int) index);
	}

	public void clear(Object level, Object source, String key) {
		ArrayList<T> list = find(level, source, key);
		if (list != null)
			list.clear();
	}

	public boolean has(Object level, Object source, String key) {
		return find(level, source, key) != null;
	}

	public int indexOf(Object level, Object source, String key, T value) {
		ArrayList<T> list = find(level, source, key);
		if (list == null)
			return -1;
		// Doubles are compared as primitives, so NaN never matches and -0.0 matches 0.0, unlike
		// Double.equals. Other types go through the list's equals-based indexOf.
		if (value instanceof Double number) {
			for (int i = 0; i < list.size(); i++)
				if (list.get(i) instanceof Double other && number == (double) other)
					return i;
			return -1;
		}
		return list.indexOf(value);
	}

	public void remove(Object level, Object source, String key) {
		if (!scope(level))
			return;
		Map<String, ArrayList<T>> values = owners.get(owner(source));
		if (values != null) {
			values.remove(name(key));
			if (values.isEmpty())
				owners.remove(owner(source));
		}
	}

	public void clearAll(Object level, Object source) {
		if (scope(level))
			owners.remove(owner(source));
	}
}

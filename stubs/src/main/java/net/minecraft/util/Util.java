// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.util;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class Util {
	public static <T, R> Function<T, R> memoize(Function<T, R> function) {
		Map<T, R> cache = new HashMap<>();
		return t -> {
			synchronized (cache) {
				if (cache.containsKey(t))
					return cache.get(t);
				R r = function.apply(t);
				cache.put(t, r);
				return r;
			}
		};
	}
}

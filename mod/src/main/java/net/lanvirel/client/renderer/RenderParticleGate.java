/*
 * With oncePerTick set, lets each owner and name pass claim at most once per tick; without it,
 * claim passes for any non-null level and records nothing. Stamps are cleared on a level change
 * and pruned at most every 200 ticks.
 */
package net.lanvirel.client.renderer;

import com.google.common.collect.MapMaker;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

public final class RenderParticleGate {
	private static final class Stamp {
		long tick;

		Stamp(long tick) {
			this.tick = tick;
		}
	}

	private static final Object WORLD_SCOPE = new Object();
	private final ConcurrentMap<Object, Map<String, Stamp>> owners = new MapMaker().weakKeys().makeMap();
	private WeakReference<Object> world = new WeakReference<>(null);
	private long cleaned;

	public boolean claim(Object level, Object owner, String name, long tick, boolean oncePerTick) {
		if (level == null)
			return false;
		if (world.get() != level) {
			owners.clear();
			world = new WeakReference<>(level);
			cleaned = tick;
		}
		if (!oncePerTick)
			return true;
		if (name == null || name.isBlank())
			name = "particle";
		// Pruning runs once 200 ticks have passed or time has gone backwards, dropping stamps
		// older than 200 ticks or later than now.
		if (tick < cleaned || tick - cleaned >= 200) {
			Iterator<Map<String, Stamp>> iterator = owners.values().iterator();
			while (iterator.hasNext()) {
				Map<String, Stamp> entries = iterator.next();
				entries.values().removeIf(stamp -> tick < stamp.tick || tick - stamp.tick > 200);
				if (entries.isEmpty())
					iterator.remove();
			}
			cleaned = tick;
		}
		Map<String, Stamp> emitters = owners.computeIfAbsent(owner == null ? WORLD_SCOPE : owner, key -> new HashMap<>());
		Stamp stamp = emitters.get(name);
		// Example: two claims at tick 50 give true then false, and a claim at 51 gives true again.
		if (stamp != null && stamp.tick == tick)
			return false;
		if (stamp == null)
			emitters.put(name, new Stamp(tick));
		else
			stamp.tick = tick;
		return true;
	}
}

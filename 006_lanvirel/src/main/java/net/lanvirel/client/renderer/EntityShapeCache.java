/*
 * Holds one shape per entity and name, keyed weakly by entity identity, and hands every value it
 * drops to the dispose callback. Each cache adds itself to a static list, and one client tick
 * listener, installed by the first cache, sweeps them all at the END phase. Every public call
 * first runs scope, which empties the cache when the client level changes, drains keys of
 * collected entities, and rejects removed entities or entities in another level. Lookups build
 * keys without a queue; only put registers one, so only stored keys are reported after their
 * entity is collected.
 */
package net.lanvirel.client.renderer;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

/** Weak identity cache of per-entity shapes with explicit disposal. */
public final class EntityShapeCache<T> {
	private static final List<EntityShapeCache<?>> CACHES = new ArrayList<>();
	private static boolean installed;

	/**
	 * The hash is computed once because the referent may be cleared; once it is, equals holds only
	 * for the same Key object, which is how drain removes the queued key itself.
	 */
	private static final class Key extends WeakReference<Entity> {
		final String name;
		final int hash;

		Key(Entity entity, String name, ReferenceQueue<Entity> queue) {
			super(entity, queue);
			this.name = name;
			this.hash = 31 * System.identityHashCode(entity) + name.hashCode();
		}

		@Override
		public int hashCode() {
			return hash;
		}

		@Override
		public boolean equals(Object other) {
			return this == other || other instanceof Key key && get() != null && get() == key.get() && name.equals(key.name);
		}
	}

	private record Entry<T>(T shape, long tick) {}

	private final ReferenceQueue<Entity> queue = new ReferenceQueue<>();
	/**
	 * Access order is true, so get and put move an entry to the end and the first entry is always
	 * the least recently used.
	 */
	private final LinkedHashMap<Key, Entry<T>> entries = new LinkedHashMap<>(16, 0.75F, true);
	private final Consumer<T> dispose;
	private WeakReference<Object> world = new WeakReference<>(null);

	public EntityShapeCache(Consumer<T> dispose) {
		this.dispose = dispose;
		CACHES.add(this);
		install();
	}

	private static void install() {
		if (installed)
			return;

		installed = true;
		MinecraftForge.EVENT_BUS.addListener((TickEvent.ClientTickEvent event) -> {
			if (event.phase == TickEvent.Phase.END)
				sweepAll();
		});
	}

	private static void sweepAll() {
		for (EntityShapeCache<?> cache : CACHES)
			cache.sweep();
	}

	/**
	 * Null or blank names all map to "shape", so they share one slot.
	 */
	private static String name(String value) {
		return value == null || value.isBlank() ? "shape" : value;
	}

	private boolean scope(Entity entity) {
		Object level = Minecraft.m_91087_().f_91073_;
		if (world.get() != level) {
			clearAll();
			world = new WeakReference<>(level);
		}
		drain();
		// Out of scope, reads return null, needsBuild returns false and remove or clear do
		// nothing, while put disposes the shape it was given.
		return level != null && entity != null && !entity.m_213877_() && entity.m_9236_() == level;
	}

	private void drain() {
		for (Key key; (key = (Key) queue.poll()) != null;) {
			Entry<T> old = entries.remove(key);
			if (old != null)
				dispose.accept(old.shape());
		}
	}

	private void sweep() {
		Object level = Minecraft.m_91087_().f_91073_;
		// After a level change every entry is already disposed and the queue emptied, so there is
		// nothing left to sweep.
		if (world.get() != level) {
			clearAll();
			world = new WeakReference<>(level);
			return;
		}

		drain();
		Iterator<Map.Entry<Key, Entry<T>>> iterator = entries.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Key, Entry<T>> item = iterator.next();
			Entity entity = item.getKey().get();
			if (entity == null || entity.m_213877_() || entity.m_9236_() != level) {
				iterator.remove();
				dispose.accept(item.getValue().shape());
			}
		}
	}

	public boolean needsBuild(Entity entity, String name, String reuse) {
		if (!scope(entity))
			return false;

		Entry<T> value = entries.get(new Key(entity, name(name), null));
		// FRAME always asks for a rebuild, TICK asks only when the stored tick differs from the
		// level's current m_46467_ value, and any other reuse value, null included, asks only when
		// nothing is stored.
		return value == null || "FRAME".equals(reuse) || "TICK".equals(reuse) && value.tick() != entity.m_9236_().m_46467_();
	}

	public T get(Entity entity, String name) {
		if (!scope(entity))
			return null;

		Entry<T> value = entries.get(new Key(entity, name(name), null));
		return value == null ? null : value.shape();
	}

	public void put(Entity entity, String name, T shape) {
		if (shape == null)
			return;
		// The cache takes ownership: a shape it will not keep is disposed at once.
		if (!scope(entity)) {
			dispose.accept(shape);
			return;
		}

		Entry<T> old = entries.put(new Key(entity, name(name), queue), new Entry<>(shape, entity.m_9236_().m_46467_()));
		// Putting the same shape again does not dispose it; a different shape that gets replaced
		// is disposed.
		if (old != null && old.shape() != shape)
			dispose.accept(old.shape());
		// Hard bound: evict least recently used entries first.
		while (entries.size() > 512) {
			// Each pass removes one head entry, so a 513th put evicts exactly one entry.
			Iterator<Map.Entry<Key, Entry<T>>> iterator = entries.entrySet().iterator();
			Map.Entry<Key, Entry<T>> item = iterator.next();
			iterator.remove();
			dispose.accept(item.getValue().shape());
		}
	}

	public void remove(Entity entity, String name) {
		if (!scope(entity))
			return;

		Entry<T> old = entries.remove(new Key(entity, name(name), null));
		if (old != null)
			dispose.accept(old.shape());
	}

	public void clear(Entity entity) {
		if (!scope(entity))
			return;

		Iterator<Map.Entry<Key, Entry<T>>> iterator = entries.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Key, Entry<T>> item = iterator.next();
			// Matches by identity against each key's referent; keys whose entities are gone are
			// left for drain or sweep.
			if (item.getKey().get() == entity) {
				iterator.remove();
				dispose.accept(item.getValue().shape());
			}
		}
	}

	/**
	 * Disposes every stored shape and also empties the queue, since those keys are no longer in
	 * the map.
	 */
	private void clearAll() {
		for (Entry<T> value : entries.values())
			dispose.accept(value.shape());
		entries.clear();
		while (queue.poll() != null);
	}
}

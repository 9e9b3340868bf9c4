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
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Holds per-entity shape data behind {@link WeakReference}s so the table can never keep a dead
 * {@link Entity} alive. A weak reference drops the whole entry once the entity is garbage collected.
 *
 * <p>An entry can outlive the level its entity was in, so every lookup checks the entity's level
 * against the current one and discards entries from another, and a sweep on every client tick
 * disposes entries whose entity is gone, removed or in another level.
 */
public final class EntityShapeCache<T> {

	/**
	 * Every constructed cache is added here and never removed, so the tick sweep reaches each one
	 * for the life of the client.
	 */
	private static final List<EntityShapeCache<?>> CACHES = new ArrayList<>();

	private static boolean installed;

	private static final class Key extends WeakReference<Entity> {
		final String name;
		final int hash;

		Key(Entity entity, String name, ReferenceQueue<Entity> queue) {
			super(entity, queue);
			this.name = name;
			// The hash is fixed at construction so it stays stable after the referent is cleared,
			// letting a queued key still find its slot for removal.
			this.hash = 31 * System.identityHashCode(entity) + name.hashCode();
		}

		@Override
		public int hashCode() {
			return hash;
		}

		@Override
		public boolean equals(Object other) {
			// A cleared key equals only itself, so lookups can never match a collected entry;
			// drain removes it by identity.
			return this == other || other instanceof Key key && get() != null && get() == key.get()
					&& name.equals(key.name);
		}
	}

	private record Entry<T>(T shape, long tick) {
	}

	private final ReferenceQueue<Entity> queue = new ReferenceQueue<>();
	/**
	 * Access order makes iteration start at the least recently used entry, which put evicts first.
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
		// One listener sweeps every cache on each client tick.
		NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> sweepAll());
	}

	private static void sweepAll() {
		for (EntityShapeCache<?> cache : CACHES)
			cache.sweep();
	}

	private static String name(String key) {
		// Null or blank keys share the name "shape".
		return key == null || key.isBlank() ? "shape" : key;
	}

	/** Every public method funnels through here, so the level rule lives once. */
	private boolean scope(Entity entity) {
		Object level = Minecraft.getInstance().level;
		if (world.get() != level) {
			// The level changed; drop everything cached for the old one.
			clearAll();
			world = new WeakReference<>(level);
		}
		drain();
		// Entries are drained even when the entity is rejected, so collected shapes are still
		// disposed.
		return level != null && entity != null && !entity.isRemoved() && entity.level() == level;
	}

	private void drain() {
		// Only keys made in put carry the queue; lookup keys use null and never land here.
		for (Key dropped; (dropped = (Key) queue.poll()) != null; ) {
			Entry<T> old = entries.remove(dropped);
			if (old != null)
				dispose.accept(old.shape());
		}
	}

	private void sweep() {
		Object level = Minecraft.getInstance().level;
		if (world.get() != level) {
			clearAll();
			world = new WeakReference<>(level);
			// clearAll already emptied the table, so there is nothing left to sweep.
			return;
		}
		drain();
		for (Iterator<Map.Entry<Key, Entry<T>>> it = entries.entrySet().iterator(); it.hasNext(); ) {
			var item = it.next();
			Entity entity = item.getKey().get();
			if (entity == null || entity.isRemoved() || entity.level() != level) {
				it.remove();
				dispose.accept(item.getValue().shape());
			}
		}
	}

	/** Whether the cached shape is missing or stale under the given policy. */
	public boolean needsBuild(Entity entity, String key, String policy) {
		if (!scope(entity))
			return false;
		// A lookup key without a queue is never enqueued, so building one per call leaves no stale
		// entries behind.
		Entry<T> entry = entries.get(new Key(entity, name(key), null));
		// FRAME always rebuilds; TICK rebuilds once the stored game time differs; any other policy
		// keeps an existing entry.
		return entry == null || "FRAME".equals(policy)
				|| "TICK".equals(policy) && entry.tick() != entity.level().getGameTime();
	}

	public T get(Entity entity, String key) {
		if (!scope(entity))
			return null;
		Entry<T> entry = entries.get(new Key(entity, name(key), null));
		return entry == null ? null : entry.shape();
	}

	public void put(Entity entity, String key, T shape) {
		if (shape == null)
			return;
		// A shape that cannot be stored is disposed at once, so the caller never has to clean it
		// up.
		if (!scope(entity)) {
			dispose.accept(shape);
			return;
		}
		Entry<T> old = entries.put(new Key(entity, name(key), queue), new Entry<>(shape, entity.level().getGameTime()));
		// Re-putting the same instance keeps it alive instead of disposing the shape just stored.
		if (old != null && old.shape() != shape)
			dispose.accept(old.shape());
		// The table is held at 512 entries; the eldest are evicted and disposed, one at a time.
		for (; entries.size() > 512; ) {
			Iterator<Map.Entry<Key, Entry<T>>> it = entries.entrySet().iterator();
			var oldest = it.next();
			it.remove();
			dispose.accept(oldest.getValue().shape());
		}
	}

	public void remove(Entity entity, String key) {
		if (!scope(entity))
			return;
		Entry<T> old = entries.remove(new Key(entity, name(key), null));
		if (old != null)
			dispose.accept(old.shape());
	}

	public void clear(Entity entity) {
		if (!scope(entity))
			return;
		for (Iterator<Map.Entry<Key, Entry<T>>> it = entries.entrySet().iterator(); it.hasNext(); ) {
			var item = it.next();
			if (item.getKey().get() == entity) {
				it.remove();
				dispose.accept(item.getValue().shape());
			}
		}
	}

	private void clearAll() {
		for (Entry<T> entry : entries.values())
			dispose.accept(entry.shape());
		entries.clear();
		// Queued keys belong to entries already cleared, so they are discarded without disposing
		// anything twice.
		while (queue.poll() != null) {
		}
	}
}

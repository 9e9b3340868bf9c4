// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
// Values are kept in a map by accessor id; there is no network, so a set is seen at once by every reader.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class SynchedEntityData {
	private static final AtomicInteger NEXT_ID = new AtomicInteger();
	private final SyncedDataHolder entity;
	private final Map<Integer, Object> values;

	private SynchedEntityData(SyncedDataHolder entity, Map<Integer, Object> values) {
		this.entity = entity;
		this.values = values;
	}

	public static <T> EntityDataAccessor<T> defineId(Class<?> clazz, EntityDataSerializer<T> serializer) {
		return serializer.createAccessor(NEXT_ID.getAndIncrement());
	}

	@SuppressWarnings("unchecked")
	public <T> T get(EntityDataAccessor<T> accessor) {
		if (!this.values.containsKey(accessor.id()))
			throw new IllegalArgumentException("Data value id not defined: " + accessor.id());
		return (T) this.values.get(accessor.id());
	}

	public <T> void set(EntityDataAccessor<T> accessor, T value) {
		if (!this.values.containsKey(accessor.id()))
			throw new IllegalArgumentException("Data value id not defined: " + accessor.id());
		Object old = this.values.put(accessor.id(), value);
		if (!java.util.Objects.equals(old, value))
			this.entity.onSyncedDataUpdated(accessor);
	}

	public static class Builder {
		private final SyncedDataHolder entity;
		private final Map<Integer, Object> values = new HashMap<>();

		public Builder(SyncedDataHolder entity) {
			this.entity = entity;
		}

		public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
			if (this.values.containsKey(accessor.id()))
				throw new IllegalArgumentException("Duplicate id value for " + accessor.id() + "!");
			this.values.put(accessor.id(), value);
			return this;
		}

		public SynchedEntityData build() {
			return new SynchedEntityData(this.entity, this.values);
		}
	}
}

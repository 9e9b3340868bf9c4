// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
// Values are kept in a map by accessor id; a changed value is marked dirty until the server packs it for the clients of the
// players who see the entity, whose copies assign it.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class SynchedEntityData {
	private static final AtomicInteger NEXT_ID = new AtomicInteger();
	private final SyncedDataHolder entity;
	private final Map<Integer, Object> values;
	private final Map<Integer, EntityDataSerializer<?>> serializers;
	private final Set<Integer> dirty = new LinkedHashSet<>();

	private SynchedEntityData(SyncedDataHolder entity, Map<Integer, Object> values, Map<Integer, EntityDataSerializer<?>> serializers) {
		this.entity = entity;
		this.values = values;
		this.serializers = serializers;
	}

	// one value as it is sent: its id, its serializer and the value
	public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {
	}

	public static <T> EntityDataAccessor<T> defineId(Class<?> clazz, EntityDataSerializer<T> serializer) {
		// The class is ignored and ids come from one global counter; the host numbers ids per
		// entity class, after its superclass's, up to a cap.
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
		if (!java.util.Objects.equals(old, value)) {
			this.dirty.add(accessor.id());
			this.entity.onSyncedDataUpdated(accessor);
		}
	}

	// the values changed since the last pack, which are clean from then on
	public List<DataValue<?>> packDirty() {
		List<DataValue<?>> packed = this.pack(this.dirty);
		this.dirty.clear();
		return packed;
	}

	// what a client that starts seeing the entity is sent: every value
	public List<DataValue<?>> getAll() {
		return this.pack(this.values.keySet());
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private List<DataValue<?>> pack(Iterable<Integer> ids) {
		List<DataValue<?>> packed = new ArrayList<>();
		for (int id : ids)
			packed.add(new DataValue(id, this.serializers.get(id), this.values.get(id)));
		return packed;
	}

	// the values from the server take the copy's place, and the holder is told of each
	public void assignValues(List<DataValue<?>> values) {
		for (DataValue<?> value : values) {
			// No check that the serializer matches the defined one, which the host makes, throwing
			// on a mismatch; an unknown id is simply added here.
			this.values.put(value.id(), value.value());
			this.entity.onSyncedDataUpdated(new EntityDataAccessor<>(value.id(), value.serializer()));
		}
	}

	public static class Builder {
		private final SyncedDataHolder entity;
		private final Map<Integer, Object> values = new HashMap<>();
		private final Map<Integer, EntityDataSerializer<?>> serializers = new HashMap<>();

		public Builder(SyncedDataHolder entity) {
			this.entity = entity;
		}

		public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
			if (this.values.containsKey(accessor.id()))
				throw new IllegalArgumentException("Duplicate id value for " + accessor.id() + "!");
			this.values.put(accessor.id(), value);
			this.serializers.put(accessor.id(), accessor.serializer());
			return this;
		}

		public SynchedEntityData build() {
			return new SynchedEntityData(this.entity, this.values, this.serializers);
		}
	}
}

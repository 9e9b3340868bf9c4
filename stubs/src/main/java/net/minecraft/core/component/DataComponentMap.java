// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.core.component;

import java.util.HashMap;
import java.util.Map;

public final class DataComponentMap {
	private final Map<DataComponentType<?>, Object> map;

	private DataComponentMap(Map<DataComponentType<?>, Object> map) {
		this.map = map;
	}

	public static Builder builder() {
		return new Builder();
	}

	@SuppressWarnings("unchecked")
	public <T> T get(DataComponentType<? extends T> type) {
		return (T) this.map.get(type);
	}

	public boolean has(DataComponentType<?> type) {
		return this.map.containsKey(type);
	}

	public static class Builder {
		private final Map<DataComponentType<?>, Object> map = new HashMap<>();

		public <T> Builder set(DataComponentType<T> type, T value) {
			if (value == null)
				this.map.remove(type);
			else
				this.map.put(type, value);
			return this;
		}

		public Builder addAll(DataComponentMap other) {
			this.map.putAll(other.map);
			return this;
		}

		public DataComponentMap build() {
			return new DataComponentMap(new HashMap<>(this.map));
		}
	}
}

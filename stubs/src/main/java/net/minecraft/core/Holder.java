// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.core;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
	T value();

	Optional<ResourceKey<T>> unwrapKey();

	default boolean is(ResourceKey<T> key) {
		return unwrapKey().map(key::equals).orElse(false);
	}

	default String getRegisteredName() {
		return unwrapKey().map(key -> key.identifier().toString()).orElse("[unregistered]");
	}

	static <T> Holder<T> direct(T value) {
		return new Direct<>(value);
	}

	/**
	 * Holders with a key are equal when their keys are; holders without one when their values are the same object.
	 */
	static boolean same(Holder<?> a, Object o) {
		if (!(o instanceof Holder<?> b))
			return false;
		if (a.unwrapKey().isPresent() && b.unwrapKey().isPresent())
			return a.unwrapKey().equals(b.unwrapKey());
		return a.unwrapKey().isEmpty() && b.unwrapKey().isEmpty() && a.value() == b.value();
	}

	record Direct<T>(T value) implements Holder<T> {
		@Override
		public Optional<ResourceKey<T>> unwrapKey() {
			return Optional.empty();
		}
	}

	class Reference<T> implements Holder<T> {
		private final Registry<T> registry;
		private final ResourceKey<T> key;

		public Reference(Registry<T> registry, ResourceKey<T> key) {
			this.registry = registry;
			this.key = key;
		}

		@Override
		public T value() {
			T value = registry.getValue(key);
			if (value == null)
				throw new IllegalStateException("Trying to access unbound value '" + key + "' from registry " + registry.key());
			return value;
		}

		@Override
		public Optional<ResourceKey<T>> unwrapKey() {
			return Optional.of(key);
		}

		@Override
		public boolean equals(Object o) {
			return Holder.same(this, o);
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(key);
		}

		@Override
		public String toString() {
			return "Reference{" + key + "}";
		}
	}
}

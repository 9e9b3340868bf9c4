// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;

import com.mojang.serialization.Codec;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public interface Registry<T> extends HolderLookup.RegistryLookup<T>, Iterable<T> {
	@Override
	ResourceKey<? extends Registry<T>> key();

	Identifier getKey(T value);

	T getValue(Identifier id);

	T getValue(ResourceKey<T> key);

	Optional<T> getOptional(Identifier id);

	int getId(T value);

	T byId(int id);

	boolean containsKey(Identifier id);

	Set<Identifier> keySet();

	Holder<T> wrapAsHolder(T value);

	Codec<T> byNameCodec();

	@SuppressWarnings("unchecked")
	static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
		((WritableRegistry<V>) registry).register(ResourceKey.create(registry.key(), id), value);
		return value;
	}
}

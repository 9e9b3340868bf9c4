// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class MappedRegistry<T> implements WritableRegistry<T> {
	private final ResourceKey<? extends Registry<T>> key;
	private final Map<Identifier, T> byId = new LinkedHashMap<>();
	private final Map<T, Identifier> toId = new IdentityHashMap<>();
	private final List<T> byIndex = new ArrayList<>();
	private final Map<T, Integer> toIndex = new IdentityHashMap<>();
	private final Map<Identifier, Holder.Reference<T>> holders = new LinkedHashMap<>();

	public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
		this.key = key;
	}

	@Override
	public Holder.Reference<T> register(ResourceKey<T> key, T value) {
		// A registry here never refuses registration once frozen, unlike Minecraft, which throws
		// on registering into a frozen registry.
		Identifier id = key.identifier();
		if (byId.containsKey(id))
			throw new IllegalStateException("Adding duplicate key '" + key + "' to registry");
		if (toId.containsKey(value))
			throw new IllegalStateException("Adding duplicate value '" + value + "' to registry");
		byId.put(id, value);
		toId.put(value, id);
		toIndex.put(value, byIndex.size());
		byIndex.add(value);
		return getOrThrow(key);
	}

	@Override
	public ResourceKey<? extends Registry<T>> key() {
		return key;
	}

	@Override
	public Identifier getKey(T value) {
		return toId.get(value);
	}

	@Override
	public T getValue(Identifier id) {
		return id == null ? null : byId.get(id);
	}

	@Override
	public T getValue(ResourceKey<T> key) {
		return key == null ? null : byId.get(key.identifier());
	}

	@Override
	public Optional<T> getOptional(Identifier id) {
		return Optional.ofNullable(getValue(id));
	}

	@Override
	public int getId(T value) {
		Integer index = toIndex.get(value);
		return index == null ? -1 : index;
	}

	@Override
	public T byId(int id) {
		return id >= 0 && id < byIndex.size() ? byIndex.get(id) : null;
	}

	@Override
	public boolean containsKey(Identifier id) {
		return byId.containsKey(id);
	}

	@Override
	public Set<Identifier> keySet() {
		return Collections.unmodifiableSet(byId.keySet());
	}

	@Override
	public Holder<T> wrapAsHolder(T value) {
		Identifier id = toId.get(value);
		return id == null ? Holder.direct(value) : getOrThrow(ResourceKey.create(key, id));
	}

	@Override
	public Holder.Reference<T> getOrThrow(ResourceKey<T> key) {
		// Makes and caches a reference even for a key with no value, so this never throws as
		// Minecraft does for a missing key; only the reference's value() throws, when read.
		return holders.computeIfAbsent(key.identifier(), id -> new Holder.Reference<>(this, key));
	}

	@Override
	public Codec<T> byNameCodec() {
		return Identifier.CODEC.flatXmap(id -> {
			T value = getValue(id);
			return value == null ? DataResult.error(() -> "Unknown registry key in " + key + ": " + id) : DataResult.success(value);
		}, value -> {
			Identifier id = getKey(value);
			return id == null ? DataResult.error(() -> "Unknown registry element in " + key + ": " + value) : DataResult.success(id);
		});
	}

	@Override
	public Iterator<T> iterator() {
		return Collections.unmodifiableCollection(byId.values()).iterator();
	}
}

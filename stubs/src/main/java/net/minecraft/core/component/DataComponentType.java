// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.core.component;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import com.mojang.serialization.Codec;

public final class DataComponentType<T> {
	// the types that are saved with their stack, by name
	private static final Map<String, DataComponentType<?>> SAVED = new LinkedHashMap<>();
	private final String name;
	@Nullable
	private final Codec<T> codec;

	public DataComponentType(String name) {
		this(name, null);
	}

	// a type with a codec is saved with the stack that holds it
	public DataComponentType(String name, @Nullable Codec<T> codec) {
		this.name = name;
		this.codec = codec;
		if (codec != null)
			SAVED.put(this.toString(), this);
	}

	@Nullable
	public Codec<T> codec() {
		return this.codec;
	}

	public static Iterable<DataComponentType<?>> saved() {
		return SAVED.values();
	}

	@Override
	public String toString() {
		return "minecraft:" + this.name;
	}
}

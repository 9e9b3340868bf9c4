// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

public interface ValueOutput {
	void putString(String key, String value);

	void putInt(String key, int value);

	void putLong(String key, long value);

	void putShort(String key, short value);

	void putFloat(String key, float value);

	void putDouble(String key, double value);

	void putBoolean(String key, boolean value);

	<T> void store(String key, Codec<T> codec, T value);

	ValueOutput child(String key);

	ValueOutputList childrenList(String key);

	void discard(String key);

	interface ValueOutputList {
		ValueOutput addChild();
	}
}

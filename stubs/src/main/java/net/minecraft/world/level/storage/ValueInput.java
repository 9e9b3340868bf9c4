// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.level.storage;

import java.util.Optional;

import com.mojang.serialization.Codec;

public interface ValueInput {
	String getStringOr(String key, String fallback);

	int getIntOr(String key, int fallback);

	long getLongOr(String key, long fallback);

	short getShortOr(String key, short fallback);

	float getFloatOr(String key, float fallback);

	double getDoubleOr(String key, double fallback);

	boolean getBooleanOr(String key, boolean fallback);

	<T> Optional<T> read(String key, Codec<T> codec);

	Optional<ValueInput> child(String key);

	/**
	 * In this stub this returns a plain Iterable, where the host returns its own list type built
	 * on Iterable.
	 */
	Iterable<ValueInput> childrenListOrEmpty(String key);
}

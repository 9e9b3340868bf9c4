// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.level.storage;

import java.util.Optional;

public interface ValueInput {
	Optional<ValueInput> child(String key);

	ValueInput childOrEmpty(String key);

	String getStringOr(String key, String fallback);

	int getIntOr(String key, int fallback);

	long getLongOr(String key, long fallback);

	short getShortOr(String key, short fallback);

	float getFloatOr(String key, float fallback);

	double getDoubleOr(String key, double fallback);

	boolean getBooleanOr(String key, boolean fallback);
}

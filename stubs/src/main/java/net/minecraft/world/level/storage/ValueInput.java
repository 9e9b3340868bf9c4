// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.level.storage;

public interface ValueInput {
	String getStringOr(String key, String fallback);

	int getIntOr(String key, int fallback);

	short getShortOr(String key, short fallback);

	float getFloatOr(String key, float fallback);

	double getDoubleOr(String key, double fallback);

	boolean getBooleanOr(String key, boolean fallback);
}

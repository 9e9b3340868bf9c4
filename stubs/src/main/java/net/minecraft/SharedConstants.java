// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft;

public class SharedConstants {
	private static final WorldVersion CURRENT = () -> "1.21.11";

	public static WorldVersion getCurrentVersion() {
		return CURRENT;
	}
}

// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.client.renderer;

public final class LightTexture {
	public static final int FULL_BRIGHT = 0xF000F0;

	private LightTexture() {
	}
}

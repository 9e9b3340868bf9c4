// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
	public static final int NO_OVERLAY = pack(0, 10);

	private OverlayTexture() {
	}

	public static int pack(int u, int v) {
		return u | v << 16;
	}
}

// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
	public static final int NO_WHITE_U = 0;
	public static final int WHITE_OVERLAY_V = 10;
	public static final int NO_OVERLAY = pack(NO_WHITE_U, WHITE_OVERLAY_V);

	private OverlayTexture() {
	}

	public static int pack(int u, int v) {
		return u | v << 16;
	}
}

// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.network.chat;

public class Style {
	public static final Style EMPTY = new Style(null);
	private final Integer color;

	private Style(Integer color) {
		this.color = color;
	}

	public Style withColor(int rgb) {
		return new Style(rgb);
	}

	/**
	 * The host returns TextColor, not Integer.
	 */
	public Integer getColor() {
		return this.color;
	}
}

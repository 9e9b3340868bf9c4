// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.client.gui;

public class Font {
	public int width(String text) {
		return text.length() * 6;
	}

	public String plainSubstrByWidth(String text, int maxWidth) {
		int chars = Math.max(0, maxWidth / 6);
		return text.length() <= chars ? text : text.substring(0, chars);
	}
}

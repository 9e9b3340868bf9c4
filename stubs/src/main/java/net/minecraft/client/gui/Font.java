// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class Font {
	public int width(String text) {
		// Every character counts six pixels here; Minecraft sums each glyph's own width.
		return text.length() * 6;
	}

	public String plainSubstrByWidth(String text, int maxWidth) {
		int chars = Math.max(0, maxWidth / 6);
		return text.length() <= chars ? text : text.substring(0, chars);
	}

	public List<Component> split(Component text, int maxWidth) {
		List<Component> lines = new ArrayList<>();
		String rest = text.getString();
		while (!rest.isEmpty()) {
			String line = plainSubstrByWidth(rest, maxWidth);
			if (line.isEmpty())
				line = rest.substring(0, 1);
			lines.add(Component.literal(line));
			rest = rest.substring(line.length());
		}
		return lines;
	}
}

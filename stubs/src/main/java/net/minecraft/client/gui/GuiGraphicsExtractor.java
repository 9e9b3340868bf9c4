// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.client.gui;

public class GuiGraphicsExtractor {
	public void text(Font font, String text, int x, int y, int color, boolean dropShadow) {
	}
}

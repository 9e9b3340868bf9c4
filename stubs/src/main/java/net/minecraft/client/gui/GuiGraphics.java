// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.client.gui;

import java.util.List;

import net.minecraft.network.chat.Component;

public class GuiGraphics {
	public int guiWidth() {
		return net.minecraft.client.Minecraft.getInstance().getWindow().getGuiScaledWidth();
	}

	public int guiHeight() {
		return net.minecraft.client.Minecraft.getInstance().getWindow().getGuiScaledHeight();
	}

	/**
	 * The drawing calls below do nothing here; Minecraft queues them for rendering.
	 */
	public void fill(int minX, int minY, int maxX, int maxY, int color) {
	}

	public void drawString(Font font, String text, int x, int y, int color) {
	}

	public void drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
	}

	public void drawCenteredString(Font font, String text, int x, int y, int color) {
	}

	public void setTooltipForNextFrame(Font font, List<Component> lines, int mouseX, int mouseY) {
	}
}

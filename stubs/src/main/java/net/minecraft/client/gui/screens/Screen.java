// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class Screen {
	protected final Component title;
	protected Minecraft minecraft;
	protected Font font;
	public int width;
	public int height;
	private final List<AbstractWidget> children = new ArrayList<>();

	protected Screen(Component title) {
		this.title = title;
	}

	public void init(Minecraft minecraft, int width, int height) {
		this.minecraft = minecraft;
		this.font = minecraft.font;
		this.width = width;
		this.height = height;
		clearWidgets();
		init();
	}

	protected void init() {
	}

	public List<AbstractWidget> children() {
		return this.children;
	}

	protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
		this.children.add(widget);
		return widget;
	}

	protected void clearWidgets() {
		this.children.clear();
	}

	// no input reaches a screen's widgets here, so the focus is not kept
	public void setFocused(GuiEventListener focused) {
	}

	/**
	 * Draws nothing; the real screen draws its background and each renderable widget added to it.
	 */
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
	}

	public void tick() {
	}

	// the client pauses a single-player game while such a screen is open
	public boolean isPauseScreen() {
		return true;
	}

	public void onClose() {
		this.minecraft.setScreen(null);
	}

	public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double amount) {
		return false;
	}

	/**
	 * Returns false without passing the click to any widget; the real screen hands it to the child
	 * under the mouse.
	 */
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		return false;
	}

	public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
		return false;
	}

	public boolean mouseReleased(MouseButtonEvent event) {
		return false;
	}
}

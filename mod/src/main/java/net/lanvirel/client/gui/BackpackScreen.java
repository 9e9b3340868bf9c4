/*
 * Client screen for BackpackMenu. The host container screen draws the menu's slots and handles
 * clicks, and this class only sets the image size that the slot area is centred from.
 */
package net.lanvirel.client.gui;

import net.lanvirel.world.inventory.BackpackMenu;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * The prowler pack's screen. The menu lays its 27 slots out as a small chest does (x 8 to 168, the
 * hotbar ending at y 158), so the image is 176 wide and 166 high.
 */
public class BackpackScreen extends AbstractContainerScreen<BackpackMenu> {
	/**
	 * The sizes are set after the super call because the host screen reads them on init to work
	 * out leftPos and topPos. If they are too small, edge slots fall outside the image.
	 */
	public BackpackScreen(BackpackMenu container, Inventory inventory, Component text) {
		super(container, inventory, text);
		this.imageWidth = 176;
		this.imageHeight = 166;
	}

	/**
	 * No part holds a texture for this screen, so nothing is drawn beyond the host's defaults.
	 */
	@Override
	protected void renderBg(GuiGraphics guiGraphics, float partialTicks, int mouseX, int mouseY) {
	}
}

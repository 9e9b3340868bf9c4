/*
 * Client screen for SuperBackpackMenu that sizes its container area to the wide slot grid. Slot
 * drawing and click handling stay with the host container screen, and no background is drawn.
 */
package net.lanvirel.client.gui;

import net.lanvirel.world.inventory.SuperBackpackMenu;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * The singularity satchel's screen. The menu's slots run from x 12 to 388 and from y 22 down to
 * the hotbar, which ends at y 191, so the image is 400 wide (12 px on either side) and 199 high.
 */
public class SuperBackpackScreen extends AbstractContainerScreen<SuperBackpackMenu> {
	/**
	 * The host screen centres the image from these two values when it initialises. They must cover
	 * the outermost slots of the menu, or those slots sit outside the centred area.
	 */
	public SuperBackpackScreen(SuperBackpackMenu container, Inventory inventory, Component text) {
		super(container, inventory, text);
		this.imageWidth = 400;
		this.imageHeight = 199;
	}

	/**
	 * No part holds a texture for this screen, so nothing is drawn beyond the host's defaults.
	 */
	@Override
	protected void renderBg(GuiGraphics guiGraphics, float partialTicks, int mouseX, int mouseY) {
	}
}

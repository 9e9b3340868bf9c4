// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
	protected final T menu;
	protected int imageWidth = 176;
	protected int imageHeight = 166;

	public AbstractContainerScreen(T menu, Inventory playerInventory, Component title) {
		super(title);
		this.menu = menu;
	}

	public T getMenu() {
		return this.menu;
	}

	// the host draws it with the screen (nothing is drawn here)
	protected abstract void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY);

	// the user's click on a slot of the screen (the mouse on it, with shift held a quick move; the drop key over it a
	// throw): the client's game mode sends it for the screen's menu; with no slot, the id given
	public void slotClicked(Slot slot, int slotId, int button, ClickType clickType) {
		if (slot != null)
			slotId = slot.index;
		this.minecraft.gameMode.handleInventoryMouseClick(this.menu.containerId, slotId, button, clickType, this.minecraft.player);
	}

	// the user closes the screen: the client's player closes its menu, which tells the server and closes the screen
	@Override
	public void onClose() {
		this.minecraft.player.closeContainer();
	}

	// a container screen does not pause the game
	@Override
	public boolean isPauseScreen() {
		return false;
	}
}

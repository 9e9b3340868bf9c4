// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Extends Screen directly here; the real creative screen is a container screen over its item
 * picker menu.
 */
public class CreativeModeInventoryScreen extends Screen {
	private final ItemPickerMenu menu = new ItemPickerMenu();
	private float scrollOffs;
	private EditBox searchBox;

	public CreativeModeInventoryScreen() {
		super(Component.translatable("itemGroup.inventory"));
	}

	public ItemPickerMenu getMenu() {
		return this.menu;
	}

	public static class ItemPickerMenu {
		public final NonNullList<ItemStack> items = NonNullList.create();

		// the menu is not drawn here, so where it is scrolled to is not kept
		public void scrollTo(float scroll) {
		}
	}
}

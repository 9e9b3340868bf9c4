/*
 * Registers the mod's two menu types under the lanvirel namespace, and declares an accessor for
 * menus that expose named state and slots keyed by index.
 */
package net.lanvirel.init;

import java.util.Map;

import net.lanvirel.world.inventory.BackpackMenu;
import net.lanvirel.world.inventory.SuperBackpackMenu;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class LanvirelModMenus {
	/**
	 * Menu types exist only once this register is attached to the mod event bus;
	 * LanvirelModScreens binds a screen to each type.
	 */
	public static final DeferredRegister<MenuType<?>> REGISTRY = DeferredRegister.create(Registries.MENU, "lanvirel");
	/**
	 * The extension form lets the opening side send extra data, which reaches the menu constructor
	 * as its FriendlyByteBuf on the client.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<SuperBackpackMenu>> SUPER_BACKPACK = REGISTRY.register("super_backpack", () -> IMenuTypeExtension.create(SuperBackpackMenu::new));
	public static final DeferredHolder<MenuType<?>, MenuType<BackpackMenu>> BACKPACK = REGISTRY.register("backpack", () -> IMenuTypeExtension.create(BackpackMenu::new));

	/**
	 * Lets outside code read a menu's named state and its slots by integer key without knowing the
	 * concrete menu class.
	 */
	public interface MenuAccessor {
		Map<String, Object> getMenuState();

		Map<Integer, Slot> getSlots();
	}
}

// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.inventory;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.neoforged.neoforge.network.IContainerFactory;

public class MenuType<T extends AbstractContainerMenu> {
	private final MenuSupplier<T> constructor;

	public MenuType(MenuSupplier<T> constructor) {
		this.constructor = constructor;
	}

	// the client's menu for the one the server opened: a type made from an IContainerFactory (NeoForge's
	// IMenuTypeExtension.create) reads the data its opener wrote; the data is null when the opener wrote none
	public T create(int id, net.minecraft.world.entity.player.Inventory inventory, RegistryFriendlyByteBuf data) {
		return this.constructor instanceof IContainerFactory<T> factory ? factory.create(id, inventory, data) : this.constructor.create(id, inventory);
	}

	public interface MenuSupplier<T extends AbstractContainerMenu> {
		T create(int id, net.minecraft.world.entity.player.Inventory inventory);
	}
}

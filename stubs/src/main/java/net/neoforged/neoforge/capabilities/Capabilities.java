// Stand-in for the host (NeoForge), not the real class: only the members that the mod's code calls.
package net.neoforged.neoforge.capabilities;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.access.ItemAccess;
import net.neoforged.neoforge.transfer.item.ItemResource;

public final class Capabilities {
	private Capabilities() {
	}

	public static final class Item {
		public static final ItemCapability<ResourceHandler<ItemResource>, ItemAccess> ITEM = ItemCapability.create(Identifier.fromNamespaceAndPath("neoforge", "item_handler"));
		public static final EntityCapability<ResourceHandler<ItemResource>, Void> ENTITY = EntityCapability.create(Identifier.fromNamespaceAndPath("neoforge", "item_handler"));

		private Item() {
		}
	}

	public static final class ItemHandler {
		// a player's handler is its inventory, its slots numbered as the inventory numbers them
		public static final EntityCapability<IItemHandler, Void> ENTITY = EntityCapability.create(Identifier.fromNamespaceAndPath("neoforge", "legacy_item_handler"),
				(entity, context) -> entity instanceof Player player ? new IItemHandlerModifiable() {
					@Override
					public ItemStack getStackInSlot(int slot) {
						return player.getInventory().getItem(slot);
					}

					@Override
					public void setStackInSlot(int slot, ItemStack stack) {
						player.getInventory().setItem(slot, stack);
					}
				} : null);

		private ItemHandler() {
		}
	}
}

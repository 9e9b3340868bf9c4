// Stand-in for the host (NeoForge), not the real class: only the members that the mod's code calls.
package net.neoforged.neoforge.transfer.access;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.item.ItemResource;

/**
 * Where an item whose capability is asked for lives: a stack, or a slot of a player's inventory.
 */
public interface ItemAccess {
	ItemResource getResource();

	int getAmount();

	static ItemAccess forStack(ItemStack stack) {
		return new ItemAccess() {
			@Override
			public ItemResource getResource() {
				return ItemResource.of(stack);
			}

			@Override
			public int getAmount() {
				return stack.getCount();
			}
		};
	}

	static ItemAccess forPlayerSlot(Player player, int slot) {
		return new ItemAccess() {
			@Override
			public ItemResource getResource() {
				return ItemResource.of(player.getInventory().getItem(slot));
			}

			@Override
			public int getAmount() {
				return player.getInventory().getItem(slot).getCount();
			}
		};
	}
}

// Stand-in for the host (NeoForge), not the real class: only the members that the mod's code calls.
package net.neoforged.neoforge.transfer.access;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Where an item whose capability is asked for lives: a given stack, or whatever stack is in a slot of a player's
 * inventory. Handlers built on it read and change that live stack.
 */
public interface ItemAccess {
	ItemStack getStack();

	static ItemAccess forStack(ItemStack stack) {
		return () -> stack;
	}

	static ItemAccess forPlayerSlot(Player player, int slot) {
		return () -> player.getInventory().getItem(slot);
	}
}

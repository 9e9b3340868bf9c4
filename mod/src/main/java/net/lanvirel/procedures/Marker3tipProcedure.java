/*
 * Reports whether slot 2 of a held WARP_WAYFINDER is empty. It checks the main hand first, then
 * the off hand, and reads the slot through the item's item-handler capability. A null entity gives
 * false.
 */
package net.lanvirel.procedures;

import net.lanvirel.init.LanvirelModItems;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.access.ItemAccess;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.ItemUtil;

public class Marker3tipProcedure {
	public static boolean execute(Entity entity) {
		if (entity == null)
			return false;
		if (LanvirelModItems.WARP_WAYFINDER.get() == (entity instanceof LivingEntity _livEnt ? _livEnt.getMainHandItem() : ItemStack.EMPTY).getItem()) {
			// A count of 0 means the slot is empty, and then the method returns true. The main
			// hand wins when both hands hold a wayfinder.
			return getItemStackFromItemStackSlot(2, (entity instanceof LivingEntity _livEnt ? _livEnt.getMainHandItem() : ItemStack.EMPTY)).getCount() == 0;
		} else if (LanvirelModItems.WARP_WAYFINDER.get() == (entity instanceof LivingEntity _livEnt ? _livEnt.getOffhandItem() : ItemStack.EMPTY).getItem()) {
			return getItemStackFromItemStackSlot(2, (entity instanceof LivingEntity _livEnt ? _livEnt.getOffhandItem() : ItemStack.EMPTY)).getCount() == 0;
		}
		// Non-living entities, and entities holding no wayfinder in either hand, also count as
		// empty here.
		return true;
	}

	private static ItemStack getItemStackFromItemStackSlot(int slotID, ItemStack itemStack) {
		// If the stack exposes no item handler, the helper returns ItemStack.EMPTY. Its count is
		// 0, so callers treat that as empty.
		ResourceHandler<ItemResource> itemHandler = itemStack.getCapability(Capabilities.Item.ITEM, ItemAccess.forStack(itemStack));
		return itemHandler != null ? ItemUtil.getStack(itemHandler, slotID) : ItemStack.EMPTY;
	}
}

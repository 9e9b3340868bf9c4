/*
 * Reports whether slot 85 of a held SINGULARITY_SATCHEL's inventory is empty. It reads the slot
 * through the item-handler capability. A null entity gives false.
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

public class PurpleTooltipProcedure {
	public static boolean execute(Entity entity) {
		if (entity == null)
			return false;
		// When the main hand does not hold a satchel, the off-hand stack is checked whatever item
		// it is.
		if (LanvirelModItems.SINGULARITY_SATCHEL.get() == (entity instanceof LivingEntity _livEnt ? _livEnt.getMainHandItem() : ItemStack.EMPTY).getItem()) {
			return getItemStackFromItemStackSlot(85, (entity instanceof LivingEntity _livEnt ? _livEnt.getMainHandItem() : ItemStack.EMPTY)).getCount() == 0;
		} else {
			// An off-hand item without an item handler reads as EMPTY. Its count is 0, so this
			// returns true.
			return getItemStackFromItemStackSlot(85, (entity instanceof LivingEntity _livEnt ? _livEnt.getOffhandItem() : ItemStack.EMPTY)).getCount() == 0;
		}
	}

	private static ItemStack getItemStackFromItemStackSlot(int slotID, ItemStack itemStack) {
		// A missing capability gives ItemStack.EMPTY, so callers see a count of 0 instead of a
		// null.
		ResourceHandler<ItemResource> itemHandler = itemStack.getCapability(Capabilities.Item.ITEM, ItemAccess.forStack(itemStack));
		return itemHandler != null ? ItemUtil.getStack(itemHandler, slotID) : ItemStack.EMPTY;
	}
}

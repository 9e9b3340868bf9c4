/*
 * Returns true when slot 87 of the singularity satchel's item handler is empty. The main hand is
 * used when it holds the satchel. Otherwise the off-hand stack is read, whatever item it is.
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

public class GreengoldTooltipProcedure {
	public static boolean execute(Entity entity) {
		if (entity == null)
			return false;
		// In the else branch, an off-hand stack with no item capability yields the empty fallback,
		// whose count of 0 makes the result true.
		if (LanvirelModItems.SINGULARITY_SATCHEL.get() == (entity instanceof LivingEntity _livEnt ? _livEnt.getMainHandItem() : ItemStack.EMPTY).getItem()) {
			return (getItemStackFromItemStackSlot(87, (entity instanceof LivingEntity _livEnt ? _livEnt.getMainHandItem() : ItemStack.EMPTY)).getCount()) == 0;
		} else {
			return (getItemStackFromItemStackSlot(87, (entity instanceof LivingEntity _livEnt ? _livEnt.getOffhandItem() : ItemStack.EMPTY)).getCount()) == 0;
		}
	}

	/**
	 * Reads one slot through the stack's item capability. When the stack exposes no handler it
	 * falls back to ItemStack.EMPTY, so callers get a count of 0 rather than null.
	 */
	private static ItemStack getItemStackFromItemStackSlot(int slotID, ItemStack itemStack) {
		ResourceHandler<ItemResource> itemHandler = itemStack.getCapability(Capabilities.Item.ITEM, ItemAccess.forStack(itemStack));
		if (itemHandler != null) {
			return ItemUtil.getStack(itemHandler, slotID);
		}
		return ItemStack.EMPTY;
	}
}

/*
 * Reports whether slot 89 of a held stack's item storage is empty. The main-hand stack is read
 * when it is the singularity satchel; otherwise the off-hand stack is read. The helper reaches
 * that slot through the stack's item capability and falls back to an empty stack.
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

public class BrownTooltipProcedure {
	public static boolean execute(Entity entity) {
		if (entity == null)
			return false;
		if (LanvirelModItems.SINGULARITY_SATCHEL.get() == (entity instanceof LivingEntity _livEnt ? _livEnt.getMainHandItem() : ItemStack.EMPTY).getItem()) {
			return (getItemStackFromItemStackSlot(89, (entity instanceof LivingEntity _livEnt ? _livEnt.getMainHandItem() : ItemStack.EMPTY)).getCount() == 0);
		}
		// Any off-hand stack is read here, whether or not it is a satchel. A stack without the
		// item capability yields EMPTY, whose count of 0 makes the result true.
		return (getItemStackFromItemStackSlot(89, (entity instanceof LivingEntity _livEnt ? _livEnt.getOffhandItem() : ItemStack.EMPTY)).getCount() == 0);
	}

	private static ItemStack getItemStackFromItemStackSlot(int slotID, ItemStack itemStack) {
		ResourceHandler<ItemResource> itemHandler = itemStack.getCapability(Capabilities.Item.ITEM, ItemAccess.forStack(itemStack));
		if (itemHandler != null)
			return ItemUtil.getStack(itemHandler, slotID);
		return ItemStack.EMPTY;
	}
}

/*
 * Upgrades placeholder items in an entity's inventory. It walks slots 0 to 39 of the entity's
 * item-handler capability, replacing any placeholder pack with one prowler pack and any
 * placeholder satchel with one singularity satchel. Entities without a modifiable handler read as
 * empty and are left unchanged.
 */
package net.lanvirel.procedures;

import net.lanvirel.init.LanvirelModItems;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

public class PlaceholderSatchelItemInInventoryTickProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		double slot = 0;
		slot = 0;
		for (int index0 = 0; index0 < 40; index0++) {
			// The pack check runs first; once a slot is swapped it holds a prowler pack, so the
			// satchel check below cannot also match that slot.
			if ((((entity.getCapability(Capabilities.ItemHandler.ENTITY, null) instanceof IItemHandlerModifiable _modHandlerEntSlot
					? _modHandlerEntSlot.getStackInSlot((int) (slot)).copy()
					: ItemStack.EMPTY)).getItem() == LanvirelModItems.PLACEHOLDER_PACK.get())) {
				if (entity.getCapability(Capabilities.ItemHandler.ENTITY, null) instanceof IItemHandlerModifiable _modHandlerEntSetSlot) {
					// The new stack always has count 1 whatever the placeholder's count was, so a
					// stack of 3 placeholder packs becomes one prowler pack.
					ItemStack _setstack = (new ItemStack(LanvirelModItems.PROWLER_PACK.get())).copy();
					_setstack.setCount(1);
					_modHandlerEntSetSlot.setStackInSlot((int) (slot), _setstack);
				}
			}
			if ((((entity.getCapability(Capabilities.ItemHandler.ENTITY, null) instanceof IItemHandlerModifiable _modHandlerEntSlot
					? _modHandlerEntSlot.getStackInSlot((int) (slot)).copy()
					: ItemStack.EMPTY)).getItem() == LanvirelModItems.PLACEHOLDER_SATCHEL.get())) {
				if (entity.getCapability(Capabilities.ItemHandler.ENTITY, null) instanceof IItemHandlerModifiable _modHandlerEntSetSlot) {
					ItemStack _setstack = (new ItemStack(LanvirelModItems.SINGULARITY_SATCHEL.get())).copy();
					_setstack.setCount(1);
					_modHandlerEntSetSlot.setStackInSlot((int) (slot), _setstack);
				}
			}
			slot = slot + 1;
		}
	}
}

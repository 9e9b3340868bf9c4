/*
 * Replaces every placeholder wayfinder in slots 0 to 39 of an entity's modifiable item handler
 * with a single warp wayfinder; entities without such a handler are unchanged.
 */
package net.lanvirel.procedures;

import net.lanvirel.init.LanvirelModItems;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

public class PlaceholderWarpProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		double slot = 0;
		slot = 0;
		for (int index0 = 0; index0 < 40; index0++) {
			if ((((entity.getCapability(Capabilities.ItemHandler.ENTITY, null) instanceof IItemHandlerModifiable _modHandlerEntSlot
					? _modHandlerEntSlot.getStackInSlot((int) (slot)).copy()
					: ItemStack.EMPTY)).getItem() == LanvirelModItems.WARP_WAYFINDER_PLACEHOLDER.get())) {
				if (entity.getCapability(Capabilities.ItemHandler.ENTITY, null) instanceof IItemHandlerModifiable _modHandlerEntSetSlot) {
					// Count is forced to 1, so a stack of several placeholders becomes one
					// wayfinder.
					ItemStack _setstack = (new ItemStack(LanvirelModItems.WARP_WAYFINDER.get())).copy();
					_setstack.setCount(1);
					_modHandlerEntSetSlot.setStackInSlot((int) (slot), _setstack);
				}
			}
			// slot stays equal to index0 and is cast to int for each slot access.
			slot = slot + 1;
		}
	}
}

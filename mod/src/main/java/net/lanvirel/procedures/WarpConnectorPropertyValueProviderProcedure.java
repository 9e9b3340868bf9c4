/*
 * Supplies an item model property that is 1 when the stack's stored warpfound flag is true and 0
 * otherwise, reading from a copy of the tag.
 */
package net.lanvirel.procedures;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public class WarpConnectorPropertyValueProviderProcedure {
	public static double execute(ItemStack itemstack) {
		// A missing tag or key reads as false and gives 0.
		return (itemstack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)).copyTag().getBooleanOr("warpfound", false) ? 1 : 0;
	}
}

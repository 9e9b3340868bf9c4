/*
 * Supplies an item model property with the lens mode number from the stack's custom data. It reads
 * a copy of the tag, and nothing is written back.
 */
package net.lanvirel.procedures;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public class VitalityViewfinderPropertyValueProviderProcedure {
	public static double execute(ItemStack itemstack) {
		// The stored lens mode, 0 when the stack has none.
		return (itemstack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)).copyTag().getDoubleOr("lensmode", 0);
	}
}

/*
 * Reads the "graspmode" boolean from the stack's custom data. It gives false when the data or key
 * is absent.
 */
package net.lanvirel.procedures;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public class ProwlerGraspProcedure {
	public static boolean execute(ItemStack itemstack) {
		return (itemstack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)).copyTag().getBooleanOr("graspmode", false);
	}
}

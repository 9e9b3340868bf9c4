/*
 * Turns the stack's custom-data boolean "oblivion_ray_mining_mode" into a number. The result is 1
 * when it is set and 0 otherwise.
 */
package net.lanvirel.procedures;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public class OblivionRayPropertyValueProviderProcedure {
	public static double execute(ItemStack itemstack) {
		// When the custom data or the key is missing, getBooleanOr falls back to false, so the
		// result is 0.
		if ((itemstack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)).copyTag().getBooleanOr("oblivion_ray_mining_mode", false) == false) {
			return 0;
		} else {
			return 1;
		}
	}
}

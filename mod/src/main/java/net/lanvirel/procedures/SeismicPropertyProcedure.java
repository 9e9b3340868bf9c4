/*
 * Returns 2 when SEISMIC_PULSE is in a living entity's main hand or off hand, and 0 otherwise. A
 * non-living entity compares empty stacks, so it always gets 0.
 */
package net.lanvirel.procedures;

import net.lanvirel.init.LanvirelModItems;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class SeismicPropertyProcedure {
	public static double execute(Entity entity) {
		if (entity == null)
			return 0;
		if ((entity instanceof LivingEntity livingEntity ? livingEntity.getMainHandItem() : ItemStack.EMPTY).getItem() == LanvirelModItems.SEISMIC_PULSE.get()
				|| (entity instanceof LivingEntity livingEntity ? livingEntity.getOffhandItem() : ItemStack.EMPTY).getItem() == LanvirelModItems.SEISMIC_PULSE.get()) {
			return 2;
		}
		return 0;
	}
}

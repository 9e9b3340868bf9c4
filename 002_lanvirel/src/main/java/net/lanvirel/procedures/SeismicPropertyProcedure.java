/*
 * Returns 2 when a living entity holds the seismic pulse item in either hand, and 0 otherwise;
 * null and non-living entities are compared against an empty stack and so also give 0.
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
		if ((entity instanceof LivingEntity _livEnt ? _livEnt.getMainHandItem() : ItemStack.EMPTY).getItem() == LanvirelModItems.SEISMIC_PULSE
				|| (entity instanceof LivingEntity _livEnt ? _livEnt.getOffhandItem() : ItemStack.EMPTY).getItem() == LanvirelModItems.SEISMIC_PULSE) {
			return 2;
		}
		return 0;
	}
}

/*
 * Returns 2 when either hand of a living entity holds PRIMORDIAL_GAZE. Otherwise it returns 0,
 * including for non-living entities and for null.
 */
package net.lanvirel.procedures;

import net.lanvirel.init.LanvirelModItems;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class PrimordialPropertyProcedure {
	public static double execute(Entity entity) {
		if (entity == null)
			return 0;
		// The main-hand check short-circuits the off-hand one, but both give the same result.
		if ((entity instanceof LivingEntity _livEnt ? _livEnt.getMainHandItem() : ItemStack.EMPTY).getItem() == LanvirelModItems.PRIMORDIAL_GAZE.get()
				|| (entity instanceof LivingEntity _livEnt ? _livEnt.getOffhandItem() : ItemStack.EMPTY).getItem() == LanvirelModItems.PRIMORDIAL_GAZE.get()) {
			return 2;
		} else {
			return 0;
		}
	}
}

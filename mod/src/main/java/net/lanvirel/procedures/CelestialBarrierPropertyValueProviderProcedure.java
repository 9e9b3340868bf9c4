/*
 * Returns 2 when the entity holds the celestial barrier item in either the main hand or the off
 * hand. It returns 0 otherwise, including for non-living entities, which are read as holding empty
 * stacks.
 */
package net.lanvirel.procedures;

import net.lanvirel.init.LanvirelModItems;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class CelestialBarrierPropertyValueProviderProcedure {
	public static double execute(Entity entity) {
		if (entity == null)
			return 0;
		if ((entity instanceof LivingEntity _livEnt ? _livEnt.getMainHandItem() : ItemStack.EMPTY).getItem() == LanvirelModItems.CELESTIAL_BARRIER.get() || (entity instanceof LivingEntity _livEnt ? _livEnt.getOffhandItem() : ItemStack.EMPTY).getItem() == LanvirelModItems.CELESTIAL_BARRIER.get()) {
			return 2;
		}
		return 0;
	}
}

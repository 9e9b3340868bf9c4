/*
 * Returns 2 when either hand holds the SPATIAL_RIFT item and 0 otherwise. A non-living entity is
 * checked against ItemStack.EMPTY for both hands, so it always gets 0, as does null.
 */
package net.lanvirel.procedures;

import net.lanvirel.init.LanvirelModItems;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class SpatialPropertyProcedure {
	public static double execute(Entity entity) {
		if (entity == null)
			return 0;
		return (((entity instanceof LivingEntity _livEnt ? _livEnt.getMainHandItem() : ItemStack.EMPTY).getItem() == LanvirelModItems.SPATIAL_RIFT.get())
				|| ((entity instanceof LivingEntity _livEnt ? _livEnt.getOffhandItem() : ItemStack.EMPTY).getItem() == LanvirelModItems.SPATIAL_RIFT.get())) ? 2 : 0;
	}
}

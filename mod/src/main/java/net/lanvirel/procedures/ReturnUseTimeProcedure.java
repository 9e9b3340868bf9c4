/*
 * Returns how many ticks a living entity has been using its current item, or 0 for null or
 * non-living entities.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class ReturnUseTimeProcedure {
	public static double execute(Entity entity) {
		if (entity == null)
			return 0;
		return (entity instanceof LivingEntity livingEntity ? livingEntity.getTicksUsingItem() : 0);
	}
}

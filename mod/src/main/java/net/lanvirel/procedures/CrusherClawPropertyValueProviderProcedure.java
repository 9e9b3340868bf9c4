/*
 * Supplies an item property value: the ticks a living entity has spent using its current item, or
 * 0 otherwise.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class CrusherClawPropertyValueProviderProcedure {
	public static double execute(Entity entity) {
		if (entity == null)
			return 0;
		return entity instanceof LivingEntity _livEnt ? _livEnt.getTicksUsingItem() : 0;
	}
}

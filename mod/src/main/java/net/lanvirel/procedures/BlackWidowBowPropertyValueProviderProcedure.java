/*
 * Returns how many ticks a living entity has spent using its current item, as a double; a null
 * entity gives 0.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class BlackWidowBowPropertyValueProviderProcedure {
	public static double execute(Entity entity) {
		if (entity == null)
			return 0;
		// Ticks the bow has been drawn; zero for non-living entities.
		return entity instanceof LivingEntity _livEnt ? _livEnt.getTicksUsingItem() : 0;
	}
}

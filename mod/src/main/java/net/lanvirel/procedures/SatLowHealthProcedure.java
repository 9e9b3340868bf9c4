/*
 * Returns health divided by max health, floored at 0.4, with a max below 1 treated as 1. For
 * example, 4/20 gives 0.2, which becomes 0.4, and non-living entities get max(0.4, -1/1) = 0.4.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class SatLowHealthProcedure {
	public static double execute(Entity entity) {
		if (entity == null)
			return 0;
		return Math.max(0.4, (entity instanceof LivingEntity livingEntity ? livingEntity.getHealth() : -1.0F) / Math.max(1, (entity instanceof LivingEntity livingEntity2 ? livingEntity2.getMaxHealth() : -1.0F)));
	}
}

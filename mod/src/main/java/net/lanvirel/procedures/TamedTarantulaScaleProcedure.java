/*
 * Returns the tarantula's scale: 0.5 for a baby, 1 for an adult or for any entity that is not
 * living, and 0 for null.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class TamedTarantulaScaleProcedure {
	public static double execute(Entity entity) {
		if (entity == null)
			return 0;
		// Bred young tarantulas are drawn at half size.
		if (entity instanceof LivingEntity _livEnt && _livEnt.isBaby())
			return 0.5;
		return 1;
	}
}

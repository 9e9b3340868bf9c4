/*
 * Returns a render scale that rises linearly with age: tickCount 0 gives 0, 10 gives 0.5, and 20
 * or more stays at 1.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;

public class SummonSunBlastEntityVisualScaleProcedure {
	public static double execute(Entity entity) {
		if (entity == null)
			return 0;
		// The blast grows over its first second, from nothing to full size.
		return Math.min(entity.tickCount, 20) / 20.0;
	}
}

/*
 * Returns the larva's collision scale by calling TormentorLarvaeEntityVisualScaleProcedure, so the
 * collision and render scales change together as the larva grows.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;

public class TormentorLarvaeBoundingBoxScaleProcedure {
	public static double execute(Entity entity) {
		if (entity == null)
			return 0;
		// The hitbox follows the drawn size.
		return TormentorLarvaeEntityVisualScaleProcedure.execute(entity);
	}
}

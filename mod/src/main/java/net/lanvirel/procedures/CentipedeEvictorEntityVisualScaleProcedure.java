/*
 * Returns a scale of 3.5 when the entity's display name is exactly "Small Evictor", and 4.5 for
 * any other name.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;

public class CentipedeEvictorEntityVisualScaleProcedure {
	public static double execute(Entity entity) {
		if (entity == null)
			return 0;
		if (entity.getDisplayName().getString().equals("Small Evictor")) {
			return 3.5;
		}
		return 4.5;
	}
}

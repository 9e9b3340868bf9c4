package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;

/**
 * Returns 6.7 when the display name text is exactly "Overgrown Snatcher", and 5.7 otherwise.
 */
public class SpiderSnatcherEntityVisualScaleProcedure {
	public static double execute(Entity entity) {
		if (entity == null)
			return 0;
		if ((entity.getDisplayName().getString()).equals("Overgrown Snatcher")) {
			return 6.7;
		}
		return 5.7;
	}
}

/*
 * Turns the wasp's synced size into a model scale by dividing by 10. Null and other entity types
 * give 0.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.WaspNemesisEntity;
import net.minecraft.world.entity.Entity;

public class WaspNemesisEntityVisualScaleProcedure {
	public static double execute(Entity entity) {
		if (entity == null)
			return 0;
		// For example, a size of 18 gives 1.8.
		return (entity instanceof WaspNemesisEntity _datEntI ? _datEntI.getEntityData().get(WaspNemesisEntity.DATA_size) : 0) / 10.0;
	}
}

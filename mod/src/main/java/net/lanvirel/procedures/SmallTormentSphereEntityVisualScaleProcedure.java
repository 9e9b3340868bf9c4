/*
 * Returns a SmallTormentSphereEntity's synced DATA_randomsize as a double, and 0 for null or any
 * other entity type.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.SmallTormentSphereEntity;
import net.minecraft.world.entity.Entity;

public class SmallTormentSphereEntityVisualScaleProcedure {
	public static double execute(Entity entity) {
		if (entity == null)
			return 0;
		return entity instanceof SmallTormentSphereEntity _datEntI ? (_datEntI.getEntityData().get(SmallTormentSphereEntity.DATA_randomsize)) : 0;
	}
}

/*
 * Gives a tormentor sphere's visual scale by dividing its synced DATA_growsize by 10, returning 0
 * for a null entity or any other entity type.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.TormentorSphereEntity;
import net.minecraft.world.entity.Entity;

public class TormentorSphereEntityVisualScaleProcedure {
	public static double execute(Entity entity) {
		if (entity == null)
			return 0;
		return (entity instanceof TormentorSphereEntity _dataEntity ? _dataEntity.getEntityData().get(TormentorSphereEntity.DATA_growsize) : 0) / 10;
	}
}

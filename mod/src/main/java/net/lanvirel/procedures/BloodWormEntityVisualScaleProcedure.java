/*
 * Computes a render scale from a stored size. The three known types read their synced randomsize
 * field, and any other entity reads the persistent randomsize value with 1 as fallback. The scale
 * is 0.75 plus a quarter per size step.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.BloodWormEntity;
import net.lanvirel.entity.LocustLandscourgeEntity;
import net.lanvirel.entity.SilverfishSpectreEntity;
import net.minecraft.world.entity.Entity;

public class BloodWormEntityVisualScaleProcedure {
	public static double execute(Entity entity) {
		if (entity == null)
			return 0;
		double randomsize = 0;
		// The synced size is read where the entity has one; the others keep the size stored at
		// spawn. A size of 1 draws at full scale and each step above adds a quarter.
		if (entity instanceof BloodWormEntity _datEntI) {
			randomsize = _datEntI.getEntityData().get(BloodWormEntity.DATA_randomsize);
		} else if (entity instanceof SilverfishSpectreEntity _datEntI) {
			randomsize = _datEntI.getEntityData().get(SilverfishSpectreEntity.DATA_randomsize);
		} else if (entity instanceof LocustLandscourgeEntity _datEntI) {
			randomsize = _datEntI.getEntityData().get(LocustLandscourgeEntity.DATA_randomsize);
		} else {
			randomsize = entity.getPersistentData().getDoubleOr("randomsize", 1);
		}
		// Spawn sizes 1, 2 and 3 give scales 1.0, 1.25 and 1.5. A null entity has already returned
		// 0 before this line.
		return 0.75 + randomsize * 0.25;
	}
}

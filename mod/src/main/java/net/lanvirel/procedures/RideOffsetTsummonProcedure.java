/*
 * Returns 0 once a TormentorSummonEntity's DATA_ownerkills passes 10, and 1.7 otherwise, which
 * includes other entity types because they read as 0.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.TormentorSummonEntity;
import net.minecraft.world.entity.Entity;

public class RideOffsetTsummonProcedure {
	public static double execute(Entity entity) {
		if (entity == null)
			return 0;
		// The test is strictly greater, so exactly 10 kills still yields 1.7.
		if ((entity instanceof TormentorSummonEntity _datEntI ? _datEntI.getEntityData().get(TormentorSummonEntity.DATA_ownerkills) : 0) > 10) {
			return 0;
		}
		return 1.7;
	}
}

/*
 * Returns true only for a DiabolosDecimatorEntity whose synced size_num is above 2000; any other
 * entity reads as 0 and gives false.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.DiabolosDecimatorEntity;
import net.minecraft.world.entity.Entity;

public class GiantModeDiabolosProcedure {
	public static boolean execute(Entity entity) {
		if (entity == null)
			return false;
		return ((entity instanceof DiabolosDecimatorEntity _datEntI
				? _datEntI.getEntityData().get(DiabolosDecimatorEntity.DATA_size_num)
				: 0)
				+ 0) > 2000;
	}
}

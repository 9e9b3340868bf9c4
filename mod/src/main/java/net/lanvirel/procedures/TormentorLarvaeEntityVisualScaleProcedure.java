/*
 * Maps the larva's synced size to a scale of 0.5 + size × 0.5: size 2 gives 1.5, 3 gives 2.0 and 4
 * gives 2.5; other entities count as size 1.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.TormentorLarvaeEntity;
import net.minecraft.world.entity.Entity;

public class TormentorLarvaeEntityVisualScaleProcedure {
	public static double execute(Entity entity) {
		if (entity == null)
			return 0;
		// A size of 1 draws at full scale and each step above adds a half.
		return 0.5 + (entity instanceof TormentorLarvaeEntity _datEntI ? _datEntI.getEntityData().get(TormentorLarvaeEntity.DATA_sizevar) : 1) * 0.5;
	}
}

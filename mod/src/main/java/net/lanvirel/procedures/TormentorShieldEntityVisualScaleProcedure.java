/*
 * Gives a tormentor shield's visual scale as twice its synced DATA_growsize value, and 0 for a
 * null entity or any other entity type.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.TormentorShieldEntity;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;

public class TormentorShieldEntityVisualScaleProcedure {
	public static double execute(Entity entity) {
		if (entity == null)
			return 0;
		// Both nextDouble bounds are the same growsize value, and with equal bounds nextDouble
		// returns that bound, so a growsize of 1.5 scales to 3.
		return Mth.nextDouble(RandomSource.create(), entity instanceof TormentorShieldEntity _dataEntity ? _dataEntity.getEntityData().get(TormentorShieldEntity.DATA_growsize) : 0,
				entity instanceof TormentorShieldEntity _dataEntity ? _dataEntity.getEntityData().get(TormentorShieldEntity.DATA_growsize) : 0) * 2;
	}
}

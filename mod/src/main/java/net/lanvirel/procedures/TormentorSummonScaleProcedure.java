/*
 * Computes a tormentor summon's render scale from two synced values: a base of 0.1, plus
 * DATA_ownerkills divided by 100, plus DATA_patreon_reskin added unscaled.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.TormentorSummonEntity;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;

public class TormentorSummonScaleProcedure {
	public static double execute(Entity entity) {
		if (entity == null)
			return 0;
		// Each nextDouble call gets the same value for both bounds and so returns that value
		// unchanged; with zero kills and a reskin of 0 the scale is 0.1.
		return 0.1 + Mth.nextDouble(RandomSource.create(), entity instanceof TormentorSummonEntity _dataEntity ? _dataEntity.getEntityData().get(TormentorSummonEntity.DATA_ownerkills) : 0,
				entity instanceof TormentorSummonEntity _dataEntity ? _dataEntity.getEntityData().get(TormentorSummonEntity.DATA_ownerkills) : 0) / 100
				+ Mth.nextDouble(RandomSource.create(), entity instanceof TormentorSummonEntity _dataEntity ? _dataEntity.getEntityData().get(TormentorSummonEntity.DATA_patreon_reskin) : 0,
				entity instanceof TormentorSummonEntity _dataEntity ? _dataEntity.getEntityData().get(TormentorSummonEntity.DATA_patreon_reskin) : 0);
	}
}

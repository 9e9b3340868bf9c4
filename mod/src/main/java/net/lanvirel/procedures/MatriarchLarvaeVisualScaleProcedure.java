/*
 * Maps the larva's DATA_grow counter to a render scale. Up to 3000 it is 1, above 11990 it is 4.5,
 * and between those it is grown proportionally.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.SpiderMatriarchLarvaeEntity;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;

public class MatriarchLarvaeVisualScaleProcedure {
	public static double execute(Entity entity) {
		if (entity == null)
			return 0;
		if ((entity instanceof SpiderMatriarchLarvaeEntity _datEntI ? _datEntI.getEntityData().get(SpiderMatriarchLarvaeEntity.DATA_grow) : 0) > 11990) {
			return 4.5;
		} else if ((entity instanceof SpiderMatriarchLarvaeEntity _datEntI ? _datEntI.getEntityData().get(SpiderMatriarchLarvaeEntity.DATA_grow) : 0) > 3000) {
			// Both bounds are the same grow value, so Mth.nextDouble returns that value. The
			// result is grow / 3000, so 4500 gives 1.5 and 11990 gives about 4.
			return Mth.nextDouble(RandomSource.create(), entity instanceof SpiderMatriarchLarvaeEntity _datEntI ? _datEntI.getEntityData().get(SpiderMatriarchLarvaeEntity.DATA_grow) : 0,
					entity instanceof SpiderMatriarchLarvaeEntity _datEntI ? _datEntI.getEntityData().get(SpiderMatriarchLarvaeEntity.DATA_grow) : 0) / 3000.0;
		} else {
			return 1;
		}
	}
}

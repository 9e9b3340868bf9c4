package net.lanvirel.procedures;

import net.lanvirel.entity.SpiderRecluseEntity;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;

/**
 * Mth.nextDouble returns its minimum when min equals max, so the result is DATA_size / 10. For
 * example, a size of 15 gives 1.5, and a non-SpiderRecluseEntity gives 0.
 */
public class SpiderRecluseEntityVisualScaleProcedure {
	public static double execute(Entity entity) {
		if (entity == null)
			return 0;
		return Mth.nextDouble(RandomSource.create(), (entity instanceof SpiderRecluseEntity _datEntI ? _datEntI.getEntityData().get(SpiderRecluseEntity.DATA_size) : 0) / 10d,
				(entity instanceof SpiderRecluseEntity _datEntI ? _datEntI.getEntityData().get(SpiderRecluseEntity.DATA_size) : 0) / 10d);
	}
}

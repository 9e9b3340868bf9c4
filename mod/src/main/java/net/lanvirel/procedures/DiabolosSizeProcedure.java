/*
 * Returns a decimator's synced size number divided by 100 as a scale, so 150 gives 1.5. Other
 * entities give 0.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.DiabolosDecimatorEntity;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;

public class DiabolosSizeProcedure {
	public static double execute(Entity entity) {
		if (entity == null)
			return 0;
		// Both bounds are the same value, so nextDouble returns that value.
		return (Mth.nextDouble(RandomSource.create(), entity instanceof DiabolosDecimatorEntity _datEntI ? _datEntI.getEntityData().get(DiabolosDecimatorEntity.DATA_size_num) : 0, entity instanceof DiabolosDecimatorEntity _datEntI ? _datEntI.getEntityData().get(DiabolosDecimatorEntity.DATA_size_num) : 0)) / 100;
	}
}

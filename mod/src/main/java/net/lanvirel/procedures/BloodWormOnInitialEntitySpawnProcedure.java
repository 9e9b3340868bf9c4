/*
 * Rolls a spawn size for the blood worm and the related types. It stores the size in persistent
 * data and also in the entity's synced size field where one exists, so
 * BloodWormEntityVisualScaleProcedure finds it either way.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.BloodWormEntity;
import net.lanvirel.entity.LocustLandscourgeEntity;
import net.lanvirel.entity.SilverfishSpectreEntity;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class BloodWormOnInitialEntitySpawnProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		// A size from 1 to 3 inclusive, kept under randomsize for every caller and synced where
		// the entity has a size field.
		int randomsize = Mth.nextInt(RandomSource.create(), 1, 3);
		entity.getPersistentData().putDouble("randomsize", randomsize);
		if (entity instanceof BloodWormEntity _datEntSetI)
			_datEntSetI.getEntityData().set(BloodWormEntity.DATA_randomsize, randomsize);
		if (entity instanceof SilverfishSpectreEntity _datEntSetI)
			_datEntSetI.getEntityData().set(SilverfishSpectreEntity.DATA_randomsize, randomsize);
		if (entity instanceof LocustLandscourgeEntity _datEntSetI)
			_datEntSetI.getEntityData().set(LocustLandscourgeEntity.DATA_randomsize, randomsize);
	}
}

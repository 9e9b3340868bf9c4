/*
 * Picks a random size for a newly spawned butterfly bewitcher and stores the same draw twice: as a
 * double in persistent data and as an int in synced entity data.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.ButterflyBewitcherEntity;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class ButterflyBewitcherOnInitialEntitySpawnProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// A size from 1 to 3 inclusive, kept under randomsize and synced.
		int randomsize = Mth.nextInt(RandomSource.create(), 1, 3);
		entity.getPersistentData().putDouble("randomsize", randomsize);
		// Only the synced copy reaches clients, and any other entity type gets just the persistent
		// copy.
		if (entity instanceof ButterflyBewitcherEntity _datEntSetI)
			_datEntSetI.getEntityData().set(ButterflyBewitcherEntity.DATA_randomsize, randomsize);
	}
}

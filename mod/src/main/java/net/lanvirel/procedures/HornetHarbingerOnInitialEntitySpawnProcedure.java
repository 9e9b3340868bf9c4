/*
 * At spawn, draws a size from 1 to 3 and stores it in persistent data. For a HornetHarbingerEntity
 * only, it then syncs that size and a shiny flag.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.HornetHarbingerEntity;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class HornetHarbingerOnInitialEntitySpawnProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// A size from 1 to 3 inclusive; one harbinger in fifty is shiny.
		int randomsize = Mth.nextInt(RandomSource.create(), 1, 3);
		entity.getPersistentData().putDouble("randomsize", randomsize);
		if (entity instanceof HornetHarbingerEntity _datEntSet) {
			_datEntSet.getEntityData().set(HornetHarbingerEntity.DATA_randomsize, randomsize);
			// A separate draw from 1 to 50 must come out as 1, a 2% chance that does not depend on
			// the size.
			_datEntSet.getEntityData().set(HornetHarbingerEntity.DATA_shiny, Mth.nextInt(RandomSource.create(), 1, 50) == 1);
		}
	}
}

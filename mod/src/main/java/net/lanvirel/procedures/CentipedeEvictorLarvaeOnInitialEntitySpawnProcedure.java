/*
 * Sets up a new larva: a climb radius of 1.5 in persistent data and two independent random synced
 * flags, shinier and stronger, which the larva's death and hurt procedures read.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.CentipedeEvictorLarvaeEntity;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class CentipedeEvictorLarvaeOnInitialEntitySpawnProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// The evictor stores 2 and the stalker 1.5 under the same climbradius key.
		entity.getPersistentData().putDouble("climbradius", 1.5);
		// One larva in twenty is shinier, and one in ten is stronger.
		if (entity instanceof CentipedeEvictorLarvaeEntity _datEntSetL) {
			// Each flag draws its own random number, so a larva is both shinier and stronger one
			// time in 200.
			_datEntSetL.getEntityData().set(CentipedeEvictorLarvaeEntity.DATA_shinier, Mth.nextInt(RandomSource.create(), 1, 20) == 1);
			_datEntSetL.getEntityData().set(CentipedeEvictorLarvaeEntity.DATA_stronger, Mth.nextInt(RandomSource.create(), 1, 10) == 1);
		}
	}
}

/*
 * At first spawn, stores a climbradius in the larva's persistent NBT and rolls its synced shiny
 * flag.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.SpiderLarvaeEntity;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class SpiderLarvaeOnInitialEntitySpawnProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// climbradius is written for any entity. The shiny roll, a 1 drawn from 1 to 50 inclusive,
		// applies only to a SpiderLarvaeEntity.
		entity.getPersistentData().putDouble("climbradius", 1);
		// One larva in fifty is shiny.
		if (entity instanceof SpiderLarvaeEntity _datEntSetL)
			_datEntSetL.getEntityData().set(SpiderLarvaeEntity.DATA_shiny, Mth.nextInt(RandomSource.create(), 1, 50) == 1);
	}
}

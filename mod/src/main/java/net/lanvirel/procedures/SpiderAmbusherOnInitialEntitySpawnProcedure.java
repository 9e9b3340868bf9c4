/*
 * At first spawn, rolls a size class of 1, 2 or 3 and writes it to persistent NBT as a double and
 * to the synced DATA_randomsize as an int.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.SpiderAmbusherEntity;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class SpiderAmbusherOnInitialEntitySpawnProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		// A size from 1 to 3 inclusive, kept under randomsize and synced.
		int randomsize = Mth.nextInt(RandomSource.create(), 1, 3);
		entity.getPersistentData().putDouble("randomsize", randomsize);
		// An entity that is not an ambusher still gets the NBT value but no synced one.
		if (entity instanceof SpiderAmbusherEntity _datEntSetI)
			_datEntSetI.getEntityData().set(SpiderAmbusherEntity.DATA_randomsize, randomsize);
	}
}

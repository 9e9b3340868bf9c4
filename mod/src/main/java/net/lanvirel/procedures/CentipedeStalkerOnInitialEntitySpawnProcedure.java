/*
 * Gives a new centipede stalker or millipede marauder a climb radius of 1.5 in persistent data and
 * one random size from 1 to 3 in its synced data.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.CentipedeStalkerEntity;
import net.lanvirel.entity.MillipedeMarauderEntity;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;

public class CentipedeStalkerOnInitialEntitySpawnProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		entity.getPersistentData().putDouble("climbradius", 1.5);
		// A size from 1 to 3 inclusive.
		int randomsize = Mth.nextInt(RandomSource.create(), 1, 3);
		// The two type checks are independent: whichever class the entity has receives the same
		// draw, and any other type gets only the climb radius.
		if (entity instanceof MillipedeMarauderEntity _datEntSetI)
			_datEntSetI.getEntityData().set(MillipedeMarauderEntity.DATA_randomsize, randomsize);
		if (entity instanceof CentipedeStalkerEntity _datEntSetI)
			_datEntSetI.getEntityData().set(CentipedeStalkerEntity.DATA_randomsize, randomsize);
	}
}

/*
 * At first spawn, rolls whether the bloodluster is the smaller variant and writes that one result
 * to persistent NBT and to the entity's synced data.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.ScorpioidBloodlusterEntity;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class ScorpioidBloodlusterOnInitialEntitySpawnProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// One bloodluster in four is smaller; the flag is kept under smaller and synced.
		boolean smaller = Mth.nextInt(RandomSource.create(), 1, 4) == 1;
		// Both writes use the same local, so the NBT copy and the synced copy always agree. A
		// non-bloodluster gets only the NBT flag.
		entity.getPersistentData().putBoolean("smaller", smaller);
		if (entity instanceof ScorpioidBloodlusterEntity _datEntSetL)
			_datEntSetL.getEntityData().set(ScorpioidBloodlusterEntity.DATA_smaller, smaller);
	}
}

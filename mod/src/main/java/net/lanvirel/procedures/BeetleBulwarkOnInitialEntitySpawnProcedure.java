/*
 * At first spawn, picks the beetle bulwark's synced size with a freshly created random source.
 * Other entity types pass through untouched.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.BeetleBulwarkEntity;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class BeetleBulwarkOnInitialEntitySpawnProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// One of the four sizes that BeetleBulwarkEntityVisualScaleProcedure knows, 0 to 3
		// inclusive.
		if (entity instanceof BeetleBulwarkEntity _datEntSetI)
			_datEntSetI.getEntityData().set(BeetleBulwarkEntity.DATA_randsize, Mth.nextInt(RandomSource.create(), 0, 3));
	}
}

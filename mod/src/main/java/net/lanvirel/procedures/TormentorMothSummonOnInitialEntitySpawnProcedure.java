/*
 * At first spawn, seeds the moth summon's synced changedir countdown with a random 20 to 60 ticks,
 * so its first dart waits until that countdown reaches 0.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.TormentorMothSummonEntity;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class TormentorMothSummonOnInitialEntitySpawnProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// The first change of direction comes 20 to 60 ticks after spawning.
		if (entity instanceof TormentorMothSummonEntity _datEntSetI)
			_datEntSetI.getEntityData().set(TormentorMothSummonEntity.DATA_changedir, Mth.nextInt(RandomSource.create(), 20, 60));
	}
}

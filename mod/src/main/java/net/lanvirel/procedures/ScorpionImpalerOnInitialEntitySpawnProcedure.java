/*
 * At first spawn, seeds the impaler's synced spit cooldown with a random tick count, so the tick
 * procedure holds back its first spit.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.ScorpionImpalerEntity;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class ScorpionImpalerOnInitialEntitySpawnProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		// Mth.nextInt includes both ends, so 150 and 210 are both possible. Other entity types are
		// left unchanged.
		if (entity == null)
			return;
		// A new impaler waits a full spit cooldown, 150 to 210 ticks, before its first spit.
		if (entity instanceof ScorpionImpalerEntity _datEntSetI)
			_datEntSetI.getEntityData().set(ScorpionImpalerEntity.DATA_spit_time, Mth.nextInt(RandomSource.create(), 150, 210));
	}
}

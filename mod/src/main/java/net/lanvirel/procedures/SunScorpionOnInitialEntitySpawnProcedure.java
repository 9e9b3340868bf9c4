/*
 * Randomly picks a texture for a ScorpionStrikerEntity and rolls its DATA_size_random value from
 * 20 to 40 inclusive.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.ScorpionStrikerEntity;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;

public class SunScorpionOnInitialEntitySpawnProcedure {

	public static void execute(Entity entity) {
		if (entity == null)
			return;
		// Each roll is inclusive and uses a fresh RandomSource. The odds are 1/2 for sunscorpion2,
		// 1/16 for sunscorpion3 and 3/16 for sunscorpion4, and the remaining 1/4 leaves the
		// texture as it was.
		if (Mth.nextInt(RandomSource.create(), 1, 2) == 2) {
			if (entity instanceof ScorpionStrikerEntity _ent) {
				_ent.setTexture("sunscorpion2");
			}
		} else {
			if (Mth.nextInt(RandomSource.create(), 1, 2) == 2) {
				if (Mth.nextInt(RandomSource.create(), 1, 4) == 2) {
					if (entity instanceof ScorpionStrikerEntity _ent) {
						_ent.setTexture("sunscorpion3");
					}
				} else {
					if (entity instanceof ScorpionStrikerEntity _ent) {
						_ent.setTexture("sunscorpion4");
					}
				}
			}
		}
		if (entity instanceof ScorpionStrikerEntity _datEntSetI)
			_datEntSetI.getEntityData().set(ScorpionStrikerEntity.DATA_size_random, Mth.nextInt(RandomSource.create(), 20, 40));
	}

}

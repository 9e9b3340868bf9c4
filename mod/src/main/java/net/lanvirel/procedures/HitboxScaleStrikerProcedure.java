/*
 * Scales a ScorpionStrikerEntity's synced size_random value by 1/25, so 50 gives 2.0; any other
 * entity gives 0.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.ScorpionStrikerEntity;
import net.minecraft.world.entity.Entity;

public class HitboxScaleStrikerProcedure {
	public static double execute(Entity entity) {
		if (entity == null)
			return 0;
		return ((entity instanceof ScorpionStrikerEntity _datEntI
				? _datEntI.getEntityData().get(ScorpionStrikerEntity.DATA_size_random)
				: 0)
				+ 0) / (float) 25;
	}
}

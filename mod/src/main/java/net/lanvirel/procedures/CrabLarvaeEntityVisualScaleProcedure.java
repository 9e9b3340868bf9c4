/*
 * Maps a crab larva's synced growth counter to a render scale in five tiers from 2 to 6. Other
 * entities read as growth 0 and get 2, and null gives 0.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.CrabLarvaeEntity;
import net.minecraft.world.entity.Entity;

public class CrabLarvaeEntityVisualScaleProcedure {
	public static double execute(Entity entity) {
		if (entity == null)
			return 0;
		// Tests run from the top tier down with strict greater-than, so growth 70000 returns 4 and
		// exactly 15000 returns 2.
		if ((entity instanceof CrabLarvaeEntity _datEntI ? _datEntI.getEntityData().get(CrabLarvaeEntity.DATA_crab_growth) : 0) > 95999) {
			return 6;
		} else if ((entity instanceof CrabLarvaeEntity _datEntI ? _datEntI.getEntityData().get(CrabLarvaeEntity.DATA_crab_growth) : 0) > 65000) {
			return 4;
		} else if ((entity instanceof CrabLarvaeEntity _datEntI ? _datEntI.getEntityData().get(CrabLarvaeEntity.DATA_crab_growth) : 0) > 35000) {
			return 3;
		} else if ((entity instanceof CrabLarvaeEntity _datEntI ? _datEntI.getEntityData().get(CrabLarvaeEntity.DATA_crab_growth) : 0) > 15000) {
			return 2.5;
		} else {
			return 2;
		}
	}
}

/*
 * Maps the same crab larva growth tiers to a hitbox size factor from 0.8 to 1.74. Non-larva
 * entities get 0.8 and null gives 0.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.CrabLarvaeEntity;
import net.minecraft.world.entity.Entity;

public class CrabLarvaeHitboxProcedure {
	public static double execute(Entity entity) {
		if (entity == null)
			return 0;
		if ((entity instanceof CrabLarvaeEntity _datEntI ? _datEntI.getEntityData().get(CrabLarvaeEntity.DATA_crab_growth) : 0) > 95999) {
			return 1.74;
		} else if ((entity instanceof CrabLarvaeEntity _datEntI ? _datEntI.getEntityData().get(CrabLarvaeEntity.DATA_crab_growth) : 0) > 65000) {
			return 1.4;
		} else if ((entity instanceof CrabLarvaeEntity _datEntI ? _datEntI.getEntityData().get(CrabLarvaeEntity.DATA_crab_growth) : 0) > 35000) {
			return 1.15;
		} else if ((entity instanceof CrabLarvaeEntity _datEntI ? _datEntI.getEntityData().get(CrabLarvaeEntity.DATA_crab_growth) : 0) > 15000) {
			return 1;
		} else {
			// Growth of 15000 or less ends here because every test is strictly greater-than; 15001
			// would give 1.
			return 0.8;
		}
	}
}

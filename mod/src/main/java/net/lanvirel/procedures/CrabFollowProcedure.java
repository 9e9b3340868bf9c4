/*
 * True only for a crab larva whose synced following flag is set; null or any other entity gives
 * false.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.CrabLarvaeEntity;
import net.minecraft.world.entity.Entity;

public class CrabFollowProcedure {
	public static boolean execute(Entity entity) {
		if (entity == null)
			return false;
		return entity instanceof CrabLarvaeEntity _datEntBool && _datEntBool.getEntityData().get(CrabLarvaeEntity.DATA_following);
	}
}

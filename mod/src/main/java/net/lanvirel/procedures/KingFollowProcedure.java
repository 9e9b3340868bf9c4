/*
 * Reads the following flag from a TermiteTunnelerKingEntity's synched entity data and returns it
 * as the result.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.TermiteTunnelerKingEntity;
import net.minecraft.world.entity.Entity;

public class KingFollowProcedure {
	public static boolean execute(Entity entity) {
		// A null entity gives false before any type check.
		if (entity == null)
			return false;
		// Any other entity type gives false.
		return (entity instanceof TermiteTunnelerKingEntity _datEntB ? _datEntB.getEntityData().get(TermiteTunnelerKingEntity.DATA_following) : false);
	}
}

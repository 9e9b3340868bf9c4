/*
 * Returns the follow flag stored in a SpiderLungerEntity's synched entity data.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.SpiderLungerEntity;
import net.minecraft.world.entity.Entity;

public class LungerFollowProcedure {
	public static boolean execute(Entity entity) {
		// A null entity gives false without reading any data.
		if (entity == null)
			return false;
		// Any other entity type gives false.
		return (entity instanceof SpiderLungerEntity _datEntB ? _datEntB.getEntityData().get(SpiderLungerEntity.DATA_follow) : false);
	}
}

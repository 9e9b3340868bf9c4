package net.lanvirel.procedures;

import net.lanvirel.entity.SpiderObstructerEntity;
import net.minecraft.world.entity.Entity;

/**
 * Sets the synced DATA_cooldown value to 1200 on a SpiderObstructerEntity; null and other entity
 * types are ignored.
 */
public class SpiderObstructerEntityIsHurtProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		if (entity instanceof SpiderObstructerEntity _datEntSetI)
			_datEntSetI.getEntityData().set(SpiderObstructerEntity.DATA_cooldown, 1200);
	}
}

package net.lanvirel.procedures;

import net.lanvirel.entity.SpiderAmbusherEntity;
import net.minecraft.world.entity.Entity;

/**
 * Resets the synced DATA_time_in_air value to 0 on a SpiderAmbusherEntity; null and other entity
 * types are ignored.
 */
public class SpiderAmbusherEntityIsHurtProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		if (entity instanceof SpiderAmbusherEntity _datEntL36)
			_datEntL36.getEntityData().set(SpiderAmbusherEntity.DATA_time_in_air, 0);
	}
}

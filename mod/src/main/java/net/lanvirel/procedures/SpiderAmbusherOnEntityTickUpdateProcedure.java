/*
 * Each tick, advances or clears the ambusher's synced airtime counter depending on whether it
 * stands on the ground.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.SpiderAmbusherEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class SpiderAmbusherOnEntityTickUpdateProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		// The counter has no cap while the ambusher is airborne. After a 12-tick fall it reads 12
		// until landing resets it.
		if (entity == null)
			return;
		// time_in_air counts the ticks of a leap and resets on landing.
		if (entity instanceof SpiderAmbusherEntity _datEntSetI)
			_datEntSetI.getEntityData().set(SpiderAmbusherEntity.DATA_time_in_air, entity.onGround() ? 0 : _datEntSetI.getEntityData().get(SpiderAmbusherEntity.DATA_time_in_air) + 1);
	}
}

/*
 * Look-around condition that is true only while a tormentor's synced cycle is "none"; any other
 * entity, and null, gives false.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.TormentorInitialEntity;
import net.minecraft.world.entity.Entity;

public class TormentorLookAroundProcedure {
	public static boolean execute(Entity entity) {
		if (entity == null)
			return false;
		// The tormentor only looks around while no torment cycle is running.
		return (entity instanceof TormentorInitialEntity _datEntS ? _datEntS.getEntityData().get(TormentorInitialEntity.DATA_tormentcycle) : "").equals("none");
	}
}

/*
 * Calls the shared support helper's lockMobMovement on the entity with a value of 20. It then
 * copies the entity's current yaw, truncated to an int, into the synced sync_yaw field when the
 * entity is a display entity.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.LanvirelDisplayEntityEntity;
import net.lanvirel.extras.ExtraProceduresSupport;
import net.minecraft.world.entity.Entity;

public class LanvirelDisplayEntityOnEntityTickUpdateProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		ExtraProceduresSupport.lockMobMovement(entity, 20);
		if (entity instanceof LanvirelDisplayEntityEntity _datEntSetI)
			_datEntSetI.getEntityData().set(LanvirelDisplayEntityEntity.DATA_sync_yaw, (int) entity.getYRot());
	}
}

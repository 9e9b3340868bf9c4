/*
 * Prepares a new centipede evictor: a climb radius of 2 in persistent data and a synced larva
 * limit that CentipedeEvictorEntityIsHurtProcedure counts down.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.CentipedeEvictorEntity;
import net.minecraft.world.entity.Entity;

public class CentipedeEvictorOnInitialEntitySpawnProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		entity.getPersistentData().putDouble("climbradius", 2);
		// The evictor can release up to 3 larvae over its life.
		if (entity instanceof CentipedeEvictorEntity _datEntSetI)
			_datEntSetI.getEntityData().set(CentipedeEvictorEntity.DATA_evictor_limit, 3);
	}
}

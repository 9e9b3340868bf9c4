/*
 * Reports whether an entity is an ant arsonist worker whose synced DATA_following value is true;
 * null or any other entity gives false.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.AntArsonistWorkerEntity;
import net.minecraft.world.entity.Entity;

public class WorkerFollowProcedure {
	public static boolean execute(Entity entity) {
		if (entity == null)
			return false;
		return entity instanceof AntArsonistWorkerEntity ? ((AntArsonistWorkerEntity) entity).getEntityData().get(AntArsonistWorkerEntity.DATA_following) : false;
	}
}

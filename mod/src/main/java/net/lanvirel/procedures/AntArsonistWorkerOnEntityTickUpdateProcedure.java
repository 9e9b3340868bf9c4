/*
 * Keeps two synced flags of an ant arsonist worker up to date on every call. Sprinting is
 * rewritten from the synced larvae flag, and the synced following flag is rewritten from the tame
 * state.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.AntArsonistWorkerEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class AntArsonistWorkerOnEntityTickUpdateProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		// Other entity types still reach the sprint line, and there the failed instanceof test
		// yields false and clears sprinting.
		if (entity == null)
			return;
		// Sprinting is what selects the larvae animation, so it mirrors the larvae flag.
		entity.setSprinting(entity instanceof AntArsonistWorkerEntity _datEntL && _datEntL.getEntityData().get(AntArsonistWorkerEntity.DATA_larvae));
		// A tamed worker follows its owner (WorkerFollowProcedure reads the flag).
		if (entity instanceof AntArsonistWorkerEntity _datEntSetL)
			_datEntSetL.getEntityData().set(AntArsonistWorkerEntity.DATA_following, _datEntSetL.isTame());
	}
}

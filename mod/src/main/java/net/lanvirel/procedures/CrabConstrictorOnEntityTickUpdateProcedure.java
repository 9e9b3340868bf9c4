/*
 * Runs the crab constrictor's grab cycle each server tick with two synced counters. grabwait
 * counts down a cooldown, and grabbingtime counts the ticks spent pulling a nearby target toward
 * the crab. When a grab ends, grabbingtime is cleared and the cooldown restarts.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.CrabConstrictorEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.LevelAccessor;

public class CrabConstrictorOnEntityTickUpdateProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// The counters change only on the server, so clients just see the synced values.
		if (world.isClientSide() || !(entity instanceof CrabConstrictorEntity _crab))
			return;
		LivingEntity target = entity instanceof Mob _mobTarget ? _mobTarget.getTarget() : null;
		// The crab waits grabwait ticks between grabs, then holds a target within 2 blocks for up
		// to 40 ticks, pulling it in.
		int grabwait = _crab.getEntityData().get(CrabConstrictorEntity.DATA_grabwait);
		int grabbingtime = _crab.getEntityData().get(CrabConstrictorEntity.DATA_grabbingtime);
		if (grabwait > 0) {
			_crab.getEntityData().set(CrabConstrictorEntity.DATA_grabwait, grabwait - 1);
		} else if (target != null && entity.distanceTo(target) < 2 && grabbingtime < 40) {
			_crab.getEntityData().set(CrabConstrictorEntity.DATA_grabbingtime, grabbingtime + 1);
			// The target's velocity is replaced, not added to, by a pull of 0.1 blocks per tick
			// toward the crab.
			target.setDeltaMovement(entity.position().subtract(target.position()).normalize().scale(0.1));
		} else if (grabbingtime > 0) {
			_crab.getEntityData().set(CrabConstrictorEntity.DATA_grabbingtime, 0);
			_crab.getEntityData().set(CrabConstrictorEntity.DATA_grabwait, 100);
		}
	}
}

/*
 * Each tick, sprinting is on only while the mob has a target more than one block below the
 * worker's given y.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.LevelAccessor;

public class TermiteTunnelerWorkerOnEntityTickUpdateProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// A worker whose target is more than a block below tunnels after it (sprinting selects
		// the tunneling animation).
		LivingEntity target = entity instanceof Mob _mobTarget ? _mobTarget.getTarget() : null;
		// The comparison is strict: for a worker at y 64, a target at 62.9 turns sprinting on and
		// a target at 63 does not.
		entity.setSprinting(target != null && target.getY() < y - 1);
	}
}

/*
 * Each tick, sets the bloodluster's crouch and sprint flags from whether it has an attack target,
 * so exactly one of the two is on.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.LevelAccessor;

public class ScorpioidBloodlusterOnEntityTickUpdateProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// Without a target the bloodluster lies low (crouching selects the ground animation); with
		// one it crawls after it (sprinting selects the crawl).
		boolean hasTarget = (entity instanceof Mob _mobTarget ? _mobTarget.getTarget() : null) != null;
		entity.setShiftKeyDown(!hasTarget);
		entity.setSprinting(hasTarget);
	}
}

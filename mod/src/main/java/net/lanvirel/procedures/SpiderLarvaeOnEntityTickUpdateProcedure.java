/*
 * Each tick, sets the larva's sprint flag from whether it has an attack target, overwriting the
 * flag that being hurt may have turned on.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.LevelAccessor;

public class SpiderLarvaeOnEntityTickUpdateProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// Sprinting marks the chase while there is a target.
		entity.setSprinting((entity instanceof Mob _mobTarget ? _mobTarget.getTarget() : null) != null);
	}
}

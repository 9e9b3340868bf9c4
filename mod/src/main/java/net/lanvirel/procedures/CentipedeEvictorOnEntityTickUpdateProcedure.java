/*
 * Each tick, sprinting is switched on while the mob has a target and off otherwise; a non-mob
 * entity always stops sprinting.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.LevelAccessor;

public class CentipedeEvictorOnEntityTickUpdateProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// Centipedes rush while they have something to attack.
		entity.setSprinting((entity instanceof Mob _mobTarget ? _mobTarget.getTarget() : null) != null);
	}
}

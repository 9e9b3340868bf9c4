/*
 * Clears the entity's fall distance on every tick, so when it lands there is no accumulated fall
 * distance to turn into damage.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class SpiderMothSummonOnEntityTickUpdateProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// The moth flies, so it never builds up fall damage for itself or its rider.
		entity.resetFallDistance();
	}
}

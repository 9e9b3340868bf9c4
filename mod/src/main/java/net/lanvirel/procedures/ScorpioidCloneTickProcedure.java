/*
 * Each server tick, adds one to the clone's clone_time in persistent NBT and discards the clone
 * once the count reaches the limit.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class ScorpioidCloneTickProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		if (world.isClientSide())
			return;
		// The clone fades after 300 ticks of life.
		entity.getPersistentData().putDouble("clone_time", entity.getPersistentData().getDoubleOr("clone_time", 0) + 1);
		// A missing key reads as 0, so a clone that skipped the spawn reset still lasts 300 ticks.
		if (entity.getPersistentData().getDoubleOr("clone_time", 0) >= 300)
			entity.discard();
	}
}

/*
 * At first spawn, sets the clone's clone_time counter to zero in persistent NBT, which is saved
 * with the entity.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class ScorpioidCloneOnInitialEntitySpawnProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// The clone starts its life count at 0; ScorpioidCloneTickProcedure ends it.
		entity.getPersistentData().putDouble("clone_time", 0);
	}
}

/*
 * At first spawn, records in the world's map variables that the full tormentor has appeared and
 * the x, y, z where it spawned, then flags the variables for sync.
 */
package net.lanvirel.procedures;

import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class TORMENTOROnInitialEntitySpawnProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// The world remembers that the full tormentor has spawned, and where.
		LanvirelModVariables.MapVariables.get(world).full_tormentor_has_previously_spawned = true;
		LanvirelModVariables.MapVariables.get(world).tormentor_x = x;
		LanvirelModVariables.MapVariables.get(world).tormentor_y = y;
		LanvirelModVariables.MapVariables.get(world).tormentor_z = z;
		// A single markSyncDirty after all four writes covers them together. None of these
		// procedures ever sets the has-spawned flag back to false.
		LanvirelModVariables.MapVariables.get(world).markSyncDirty();
	}
}

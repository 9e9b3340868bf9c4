/*
 * On the tormentor's death, zeroes the health stored in the world's map variables and flags them
 * with markSyncDirty so the change is synced.
 */
package net.lanvirel.procedures;

import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.world.level.LevelAccessor;

public class TORMENTOREntityDiesProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z) {
		// The world forgets the tormentor's health once it dies.
		LanvirelModVariables.MapVariables.get(world).tormentor_health = 0;
		LanvirelModVariables.MapVariables.get(world).markSyncDirty();
	}
}

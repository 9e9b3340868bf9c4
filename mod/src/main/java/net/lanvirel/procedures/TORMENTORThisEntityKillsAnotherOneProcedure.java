/*
 * On any kill by the tormentor, sets the world's tormentor_target_online to 0 and flags the map
 * variables for sync, whoever was killed.
 */
package net.lanvirel.procedures;

import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.world.level.LevelAccessor;

public class TORMENTORThisEntityKillsAnotherOneProcedure {
	public static void execute(LevelAccessor world) {
		// A kill ends the current hunt: the target no longer counts as present.
		LanvirelModVariables.MapVariables.get(world).tormentor_target_online = 0;
		LanvirelModVariables.MapVariables.get(world).markSyncDirty();
	}
}

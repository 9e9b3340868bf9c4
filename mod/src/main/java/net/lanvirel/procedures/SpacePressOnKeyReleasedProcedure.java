/*
 * Clears the holdingspace player variable, then calls markSyncDirty, as the other procedures here
 * do after each change to these variables.
 */
package net.lanvirel.procedures;

import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.world.entity.Entity;

public class SpacePressOnKeyReleasedProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		{
			LanvirelModVariables.PlayerVariables _vars = entity.getData(LanvirelModVariables.PLAYER_VARIABLES);
			_vars.holdingspace = false;
			_vars.markSyncDirty();
		}
	}
}

/*
 * When the zoom effect starts, sets the player's fov_smoothen variable to 30 and flags the
 * variables for sync.
 */
package net.lanvirel.procedures;

import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.world.entity.Entity;

public class ZoomEffectStartedappliedProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		// RenderTest4Procedure narrows the view by fov_smoothen degrees while it is above 0.
		LanvirelModVariables.PlayerVariables _vars = entity.getData(LanvirelModVariables.PLAYER_VARIABLES);
		_vars.fov_smoothen = 30;
		_vars.markSyncDirty();
	}
}

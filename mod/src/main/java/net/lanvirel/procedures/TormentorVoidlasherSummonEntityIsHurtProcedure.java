/*
 * Marks the given entity as a tormentor target when the voidlasher summon is hurt.
 */
package net.lanvirel.procedures;

import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.world.entity.Entity;

public class TormentorVoidlasherSummonEntityIsHurtProcedure {
	public static void execute(Entity sourceentity) {
		if (sourceentity == null)
			return;
		{
			// Resetting tormentor_respite to 0 and calling markSyncDirty keeps server and client
			// values in step.
			LanvirelModVariables.PlayerVariables _vars = (LanvirelModVariables.PlayerVariables) sourceentity.getData(LanvirelModVariables.PLAYER_VARIABLES);
			_vars.tormentor_respite = 0;
			_vars.markSyncDirty();
		}
		// The flag goes in the entity's persistent data, separate from the player variables above.
		sourceentity.getPersistentData().putBoolean("tormentor_target", true);
	}
}

package net.lanvirel.procedures;

import net.lanvirel.network.LanvirelModVariables;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.minecraft.world.entity.Entity;

public class DiesWithoutSourceProcedure {
	public static boolean eventResult = true;

	public DiesWithoutSourceProcedure() {
		// The isAlive flag is ignored, so the reset runs on every respawn event and on the new
		// player object.
		ServerPlayerEvents.AFTER_RESPAWN
				.register((oldPlayer, newPlayer, isAlive) -> execute(newPlayer));
	}

	public static void execute(Entity entity) {
		if (entity == null)
			return;
		{
			LanvirelModVariables.PlayerVariables playerVars = entity.getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES);
			playerVars.shadertime = 0.0;
			// Every respawn restarts tormentor_respite at 1200 and clears shadertime.
			playerVars.tormentor_respite = 1200.0;
			playerVars.markSyncDirty();
		}
	}
}

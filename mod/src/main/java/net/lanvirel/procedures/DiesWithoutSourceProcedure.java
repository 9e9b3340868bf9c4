package net.lanvirel.procedures;

import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

@EventBusSubscriber
public class DiesWithoutSourceProcedure {
	public static boolean eventResult = true;

	@SubscribeEvent
	public static void onPlayerRespawned(PlayerEvent.PlayerRespawnEvent event) {
		// The end-conquered flag is ignored, so the reset runs on every respawn, on the new
		// player object.
		execute(event.getEntity());
	}

	public static void execute(Entity entity) {
		if (entity == null)
			return;
		{
			LanvirelModVariables.PlayerVariables playerVars = entity.getData(LanvirelModVariables.PLAYER_VARIABLES);
			playerVars.shadertime = 0.0;
			// Every respawn restarts tormentor_respite at 1200 and clears shadertime.
			playerVars.tormentor_respite = 1200.0;
			playerVars.markSyncDirty();
		}
	}
}

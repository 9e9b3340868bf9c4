/*
 * Subscribes to EntityLeaveLevelEvent and forwards every occurrence to execute, which takes no
 * arguments and does nothing.
 */
package net.lanvirel.procedures;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

@EventBusSubscriber
public class EntityDespawnsProcedure {
	public static boolean eventResult = true;

	@SubscribeEvent
	public static void onEntityLeave(EntityLeaveLevelEvent event) {
		execute();
	}

	public static void execute() {
	}
}

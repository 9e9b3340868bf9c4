/*
 * Subscribes to the post-tick event of every entity and, for living entities only, calls a
 * condition that always returns true; the tick handler discards that result, so it changes no game
 * state.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber
public class RushScareSolidBoundingBoxConditionProcedure {
	@SubscribeEvent
	public static void onEntityTick(EntityTickEvent.Post event) {
		if (event.getEntity() instanceof LivingEntity)
			execute();
	}

	public static boolean eventResult = true;

	/**
	 * Always true, so this condition never blocks anything.
	 */
	public static boolean execute() {
		return (true);
	}
}

/*
 * Runs after each living entity's tick and evaluates a visual scale from the entity's persistent
 * "smaller" flag; the tick handler discards the returned value, so the scale has no effect here.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber
public class ScorpioidBloodlusterEntityVisualScaleProcedure {
	@SubscribeEvent
	public static void onEntityTick(EntityTickEvent.Post event) {
		if (event.getEntity() instanceof LivingEntity)
			execute(event.getEntity());
	}

	public static boolean eventResult = true;

	/**
	 * A null entity gives 0, and any other entity gives 1 whatever its smaller flag holds.
	 */
	public static double execute(Entity entity) {
		if (entity == null)
			return 0;
		double Scorpioidsize = 0;
		// getBooleanOr reads the flag with false as the fallback, so an entity that never had the
		// key is treated as not smaller.
		if (entity.getPersistentData().getBooleanOr("smaller", false) == true) {
			Scorpioidsize = 0.8;
		}
		return 1;
	}
}

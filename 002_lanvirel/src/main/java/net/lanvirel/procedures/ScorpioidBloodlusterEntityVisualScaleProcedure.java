package net.lanvirel.procedures;

import net.lanvirel.event.LivingEntityEvents;
import net.lanvirel.extras.ExtraFabricData;
import net.minecraft.world.entity.Entity;

public class ScorpioidBloodlusterEntityVisualScaleProcedure {
	public ScorpioidBloodlusterEntityVisualScaleProcedure() {
		LivingEntityEvents.END_ENTITY_TICK.register((LivingEntityEvents.TickEnd) entity -> execute(entity));
	}

	public static boolean eventResult = true;

	/**
	 * A null entity gives 0, and any other entity gives 1 whatever its smaller flag holds.
	 */
	public static double execute(Entity entity) {
		if (entity == null)
			return 0;
		double Scorpioidsize = 0;
		if (ExtraFabricData.data(entity).getBooleanOr("smaller", false) == true) {
			Scorpioidsize = 0.8;
		}
		return 1;
	}
}

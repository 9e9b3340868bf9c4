package net.lanvirel.procedures;

import net.lanvirel.event.LivingEntityEvents;

public class RushScareSolidBoundingBoxConditionProcedure {
	public RushScareSolidBoundingBoxConditionProcedure() {
		LivingEntityEvents.END_ENTITY_TICK.register((LivingEntityEvents.TickEnd) entity -> execute());
	}

	public static boolean eventResult = true;

	/**
	 * Always true, so this condition never blocks anything.
	 */
	public static boolean execute() {
		return (true);
	}
}

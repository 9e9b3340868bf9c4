/*
 * Registers a tame listener that runs an empty execute and returns eventResult, which stays true,
 * restoring the previous value afterward under the class lock.
 */
package net.lanvirel.procedures;

import net.lanvirel.extras.ExtraFabricEvents;

public class EntityTamesProcedure {
	public static boolean eventResult = true;

	public EntityTamesProcedure() {
		ExtraFabricEvents.TAME.add(context -> {
			synchronized (EntityTamesProcedure.class) {
				boolean old = eventResult;
				eventResult = true;
				try {
					execute();
					return eventResult;
				} finally {
					eventResult = old;
				}
			}
		});
	}

	public static void execute() {
	}
}

package net.lanvirel.procedures;

import net.lanvirel.extras.ExtraFabricEvents;

public class EntityDespawnsProcedure {
	public static boolean eventResult = true;

	public EntityDespawnsProcedure() {
		// execute never changes eventResult, so this listener always returns true.
		ExtraFabricEvents.LEAVE.add(context -> {
			synchronized (EntityDespawnsProcedure.class) {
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

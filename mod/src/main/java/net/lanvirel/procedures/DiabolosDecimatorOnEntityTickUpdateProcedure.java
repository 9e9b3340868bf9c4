package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;

public class DiabolosDecimatorOnEntityTickUpdateProcedure {
	public static void execute(Entity entity) {
		// A null entity returns at once, so a call without one does nothing.
		if (entity == null)
			return;
		// Remove the entity on the server side as soon as it ticks
		if (!entity.level().isClientSide())
			entity.discard();
	}
}

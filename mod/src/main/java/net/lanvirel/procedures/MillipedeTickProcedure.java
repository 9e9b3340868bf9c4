/*
 * Sets the entity's crouch flag to whether it is a Mob with a target, so the flag clears on the
 * first call after the target is lost. A non-Mob is never crouched.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.LevelAccessor;

public class MillipedeTickProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// Crouching keeps the walking animation going while the millipede has a target, even when
		// it stands still.
		entity.setShiftKeyDown((entity instanceof Mob _mobTarget ? _mobTarget.getTarget() : null) != null);
	}
}

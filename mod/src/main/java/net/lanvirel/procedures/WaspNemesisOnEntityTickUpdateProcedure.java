/*
 * Runs the wasp's periodic dive on the server. A countdown stored in its persistent data decides
 * when it lunges at its target.
 */
package net.lanvirel.procedures;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;

public class WaspNemesisOnEntityTickUpdateProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		if (world.isClientSide())
			return;
		// eagletickslow, set at spawn to 600..1200, counts down one per tick. At zero the wasp
		// dives at its target, if it has one, and the count starts again.
		double eagletickslow = entity.getPersistentData().getDoubleOr("eagletickslow", 0);
		// A missing key reads as 0, so a wasp with no stored count dives on its first server tick.
		if (eagletickslow > 0) {
			entity.getPersistentData().putDouble("eagletickslow", eagletickslow - 1);
			return;
		}
		Entity target = entity instanceof Mob _mobTarget ? _mobTarget.getTarget() : null;
		if (target != null) {
			// A unit vector from the wasp's position toward the target's eyes, scaled to a speed
			// of 1.5.
			Vec3 direction = target.getEyePosition().subtract(entity.position()).normalize();
			entity.setDeltaMovement(direction.scale(1.5));
		}
		// The count is reset even without a target, so the wasp waits another 600 to 1200 ticks
		// before the next try.
		entity.getPersistentData().putDouble("eagletickslow", Mth.nextInt(RandomSource.create(), 600, 1200));
	}
}

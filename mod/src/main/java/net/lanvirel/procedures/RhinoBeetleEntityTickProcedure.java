/*
 * Each tick, copies whether the mob has an attack target into its sprint flag and, on the set
 * ticks, pushes a grounded beetle toward a distant target with a fixed leap.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;

public class RhinoBeetleEntityTickProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		LivingEntity target = entity instanceof Mob _mobTarget ? _mobTarget.getTarget() : null;
		entity.setSprinting(target != null);
		// Every 60 ticks a grounded beetle with a target more than 6 blocks away takes off
		// towards it.
		if (target != null && entity.onGround() && entity.tickCount % 60 == 0 && entity.distanceTo(target) > 6) {
			// The direction is normalized before y is dropped, so a height difference shrinks the
			// horizontal push. A target 8 east and 6 up gives (0.8, 0.6, 0), so x becomes 0.96.
			Vec3 direction = target.position().subtract(entity.position()).normalize();
			entity.setDeltaMovement(new Vec3(direction.x * 1.2, 0.6, direction.z * 1.2));
		}
	}
}

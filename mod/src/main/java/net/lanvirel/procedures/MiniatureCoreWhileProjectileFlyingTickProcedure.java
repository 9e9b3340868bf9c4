/*
 * Each call keeps a projectile flying straight for a limited time. It turns off gravity, queues
 * server work that discards the entity after a delay of 100, spawns one small core particle at its
 * position, and counts calls in its persistent data. From the third call on, it first records the
 * current motion and on later calls reapplies that stored motion, so the velocity stays fixed.
 */
package net.lanvirel.procedures;

import net.lanvirel.LanvirelMod;
import net.lanvirel.extras.ExtraProceduresSupport;
import net.lanvirel.init.LanvirelModParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;

public class MiniatureCoreWhileProjectileFlyingTickProcedure {
	public static void execute(LevelAccessor world, Entity immediatesourceentity) {
		if (immediatesourceentity == null)
			return;
		immediatesourceentity.setNoGravity(true);
		// Every call queues another discard task; the side check limits removal to the server.
		LanvirelMod.queueServerWork(100, () -> {
			if (!immediatesourceentity.level().isClientSide())
				immediatesourceentity.discard();
		});
		ExtraProceduresSupport.spawnParticles(world, (SimpleParticleType) LanvirelModParticleTypes.SOLID_CORE_SMALL.get(), immediatesourceentity.getX(), immediatesourceentity.getY(), immediatesourceentity.getZ(), 0.0, 0.0, 0.0, 0.0, 1, true);
		immediatesourceentity.getPersistentData().putDouble("lifespawn", (immediatesourceentity.getPersistentData().getDoubleOr("lifespawn", 0) + 1));
		// lifespawn reads 1, 2, 3 on the first three calls, so counts 1 and 2 leave motion
		// untouched and capture starts on the third call.
		if (immediatesourceentity.getPersistentData().getDoubleOr("lifespawn", 0) > 2) {
			// A stored x of 0.0 counts as unset, so a projectile whose x motion is exactly 0
			// re-records its motion on each call instead of restoring it.
			if (immediatesourceentity.getPersistentData().getDoubleOr("persist_x_delta", 0) == 0.0) {
				immediatesourceentity.getPersistentData().putDouble("persist_x_delta", immediatesourceentity.getDeltaMovement().x());
				immediatesourceentity.getPersistentData().putDouble("persist_y_delta", immediatesourceentity.getDeltaMovement().y());
				immediatesourceentity.getPersistentData().putDouble("persist_z_delta", immediatesourceentity.getDeltaMovement().z());
			} else {
				immediatesourceentity.setDeltaMovement(new Vec3((immediatesourceentity.getPersistentData().getDoubleOr("persist_x_delta", 0)),
						(immediatesourceentity.getPersistentData().getDoubleOr("persist_y_delta", 0)), (immediatesourceentity.getPersistentData().getDoubleOr("persist_z_delta", 0))));
			}
		}
	}
}

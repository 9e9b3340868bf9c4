/*
 * Server tick that moves a tormentor moth summon in darts. A synced changedir countdown ticks
 * down; each time it reaches 0, the moth's velocity is replaced once and the countdown is
 * refilled. TormentorMothSummonOnInitialEntitySpawnProcedure sets the first countdown.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.TormentorMothSummonEntity;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;

public class TormentorMothSummonOnEntityTickUpdateProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		if (world.isClientSide() || !(entity instanceof TormentorMothSummonEntity _moth))
			return;
		int changedir = _moth.getEntityData().get(TormentorMothSummonEntity.DATA_changedir);
		if (changedir > 0) {
			_moth.getEntityData().set(TormentorMothSummonEntity.DATA_changedir, changedir - 1);
			// Returning here leaves the velocity untouched between darts.
			return;
		}
		// When the countdown ends the moth darts off in a new direction, towards its target when
		// it has one, and waits another 20 to 60 ticks.
		Entity target = entity instanceof Mob _mobTarget ? _mobTarget.getTarget() : null;
		if (target != null) {
			// Aims from the moth's position to the target's eyes; normalize gives a unit vector,
			// which is scaled to a speed of 0.8.
			Vec3 direction = target.getEyePosition().subtract(entity.position()).normalize();
			entity.setDeltaMovement(direction.scale(0.8));
		} else {
			// A whole-degree heading from 0 to 359 gives a horizontal speed of 0.5 plus a vertical
			// drift between -0.2 and 0.2; e.g. 90 degrees moves along +z.
			double yaw = Math.toRadians(Mth.nextInt(RandomSource.create(), 0, 359));
			entity.setDeltaMovement(new Vec3(Math.cos(yaw) * 0.5, Mth.nextDouble(RandomSource.create(), -0.2, 0.2), Math.sin(yaw) * 0.5));
		}
		_moth.getEntityData().set(TormentorMothSummonEntity.DATA_changedir, Mth.nextInt(RandomSource.create(), 20, 60));
	}
}

/*
 * Pushes the entity downward at -2 with a sideways push of up to 0.5 when it is not in open air.
 * The push is applied immediately and then twice more through chained queueServerWork tasks.
 */
package net.lanvirel.procedures;

import net.lanvirel.LanvirelMod;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;

public class SpiderJumpEntityIsHurtProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// The empty branch means no push when both the block two above and the block one below the
		// position are empty.
		if (world.isEmptyBlock(BlockPos.containing(x, y + 2, z)) && world.isEmptyBlock(BlockPos.containing(x, y - 1, z))) {
		} else {
			// The angle is yaw plus a random 0 to 90 degrees, with both ends inclusive. Since x
			// and z each draw their own offset, the horizontal length varies. For example, yaw 0
			// with draws of 0 and 90 gives x 0.5 and z 0.5.
			entity.setDeltaMovement(new Vec3((Math.cos(Math.toRadians(entity.getYRot() + Mth.nextInt(RandomSource.create(), 0, 90))) * 0.5), -2,
					(Math.sin(Math.toRadians(entity.getYRot() + Mth.nextInt(RandomSource.create(), 0, 90))) * 0.5)));
			{
				final int _value = 1;
				// This task reapplies the push after delay 1 and queues a third push, so three
				// pushes happen in total.
				LanvirelMod.queueServerWork(_value, () -> {
					entity.setDeltaMovement(new Vec3(Math.cos(Math.toRadians(entity.getYRot() + Mth.nextInt(RandomSource.create(), 0, 90))) * 0.5, -2,
							Math.sin(Math.toRadians(entity.getYRot() + Mth.nextInt(RandomSource.create(), 0, 90))) * 0.5));
					{
						final int _innerValue = 1;
						LanvirelMod.queueServerWork(_innerValue, () -> entity.setDeltaMovement(
								new Vec3(Math.cos(Math.toRadians(entity.getYRot() + Mth.nextInt(RandomSource.create(), 0, 90))) * 0.5, -2,
										Math.sin(Math.toRadians(entity.getYRot() + Mth.nextInt(RandomSource.create(), 0, 90))) * 0.5)));
					}
				});
			}
		}
	}
}

/*
 * Each call sets the crouch flag only when the entity has no Mob target and the block half a block
 * above its top is not air. In every other case the flag is cleared.
 */
package net.lanvirel.procedures;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.LevelAccessor;

public class BloodWormOnEntityTickUpdateProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// With no target and a block right above, the worm hangs from it; crouching selects the
		// hang animation.
		entity.setShiftKeyDown((entity instanceof Mob _mobTarget ? _mobTarget.getTarget() : null) == null && !world.isEmptyBlock(BlockPos.containing(x, y + entity.getBbHeight() + 0.5, z)));
	}
}

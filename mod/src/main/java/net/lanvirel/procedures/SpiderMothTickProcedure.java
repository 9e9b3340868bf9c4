/*
 * Each tick, recomputes the spider moth's synced grow-attack flag from the distance to its current
 * target; SpiderMothDwellerEntityVisualScaleProcedure reads that flag to choose the 1.5 scale.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.SpiderMothEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.LevelAccessor;

public class SpiderMothTickProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// The grow attack runs while the target is within 4 blocks.
		LivingEntity target = entity instanceof Mob _mobTarget ? _mobTarget.getTarget() : null;
		// The flag is rewritten every tick, so it clears once the target is dropped or reaches 4
		// blocks or more; e.g. at 3.9 it is set and at 4.0 it clears.
		if (entity instanceof SpiderMothEntity _datEntSetL)
			_datEntSetL.getEntityData().set(SpiderMothEntity.DATA_growattack, target != null && entity.distanceTo(target) < 4);
	}
}

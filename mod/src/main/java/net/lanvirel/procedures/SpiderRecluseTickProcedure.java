/*
 * Each tick, advances the recluse's synced animation counter and ties its sprinting to whether it
 * has a target.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.SpiderRecluseEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.LevelAccessor;

public class SpiderRecluseTickProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// Entities that are not a recluse return here, before either step, so this procedure never
		// changes their sprinting.
		if (!(entity instanceof SpiderRecluseEntity _recluse))
			return;
		// The animation cycle steps once per tick through 0..99.
		_recluse.getEntityData().set(SpiderRecluseEntity.DATA_anim_cycle, (_recluse.getEntityData().get(SpiderRecluseEntity.DATA_anim_cycle) + 1) % 100);
		// The modulo wraps the counter, e.g. 98 → 99 → 0. Sprinting is on exactly while the mob
		// has a target.
		entity.setSprinting((entity instanceof Mob _mobTarget ? _mobTarget.getTarget() : null) != null);
	}
}

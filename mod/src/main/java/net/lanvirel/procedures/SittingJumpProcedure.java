/*
 * Returns true unless the entity is a SpiderJumpEntity with its synced sit flag set; null yields
 * false.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.SpiderJumpEntity;
import net.minecraft.world.entity.Entity;

public class SittingJumpProcedure {
	public static boolean execute(Entity entity) {
		if (entity == null)
			return false;
		return !((entity instanceof SpiderJumpEntity _e && _e.getEntityData().get(SpiderJumpEntity.DATA_sit)) == true);
	}
}

/*
 * Returns true unless the entity is a SpiderFlatEntity with its synced sit flag set; null yields
 * false.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.SpiderFlatEntity;
import net.minecraft.world.entity.Entity;

public class SittingFlatProcedure {
	public static boolean execute(Entity entity) {
		if (entity == null)
			return false;
		return !((entity instanceof SpiderFlatEntity _e && _e.getEntityData().get(SpiderFlatEntity.DATA_sit)) == true);
	}
}

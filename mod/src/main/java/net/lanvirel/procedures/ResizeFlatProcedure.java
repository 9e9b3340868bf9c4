/*
 * Returns 3 when the SpiderFlatEntity's reskin data value equals 2, and 2 otherwise. A null entity
 * gives 0.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.SpiderFlatEntity;
import net.minecraft.world.entity.Entity;

public class ResizeFlatProcedure {
	public static double execute(Entity entity) {
		if (entity == null)
			return 0;
		if ((entity instanceof SpiderFlatEntity _datEntI ? _datEntI.getEntityData().get(SpiderFlatEntity.DATA_patreon_reskin) : 0) == 2) {
			return 3;
		} else {
			return 2;
		}
	}
}

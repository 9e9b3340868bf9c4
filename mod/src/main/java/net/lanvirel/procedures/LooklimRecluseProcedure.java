/*
 * Returns false only for a SpiderRecluseEntity whose synced hangweb value is above 0; any other
 * entity reads as 0 and gives true.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.SpiderRecluseEntity;
import net.minecraft.world.entity.Entity;

public class LooklimRecluseProcedure {
	public static boolean execute(Entity entity) {
		if (entity == null)
			return false;
		return !(((entity instanceof SpiderRecluseEntity _datEntI
				? _datEntI.getEntityData().get(SpiderRecluseEntity.DATA_hangweb)
				: 0)
				+ 0) > 0);
	}
}

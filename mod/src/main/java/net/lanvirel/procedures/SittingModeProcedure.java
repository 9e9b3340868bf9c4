/*
 * Returns true only for a CrabLarvaeEntity whose synced DATA_sittingmode flag is set; null and
 * other types yield false.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.CrabLarvaeEntity;
import net.minecraft.world.entity.Entity;

public class SittingModeProcedure {
	public static boolean execute(Entity entity) {
		if (entity == null)
			return false;
		return entity instanceof CrabLarvaeEntity _e && (_e.getEntityData().get(CrabLarvaeEntity.DATA_sittingmode)) == true;
	}
}

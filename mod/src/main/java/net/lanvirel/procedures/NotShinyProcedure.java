/*
 * Returns false for null or a CentipedeEvictorLarvaeEntity whose DATA_shinier flag is set. Any
 * other entity gives true.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.CentipedeEvictorLarvaeEntity;
import net.minecraft.world.entity.Entity;

public class NotShinyProcedure {
	public static boolean execute(Entity entity) {
		if (entity == null)
			return false;
		return !((entity instanceof CentipedeEvictorLarvaeEntity _datEntB ? _datEntB.getEntityData().get(CentipedeEvictorLarvaeEntity.DATA_shinier) : false));
	}
}

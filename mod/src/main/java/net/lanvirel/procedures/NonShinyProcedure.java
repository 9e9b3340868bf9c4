/*
 * Returns false for null or a SpiderLarvaeEntity whose DATA_shiny flag is set. Every other entity
 * gives true.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.SpiderLarvaeEntity;
import net.minecraft.world.entity.Entity;

public class NonShinyProcedure {
	public static boolean execute(Entity entity) {
		if (entity == null)
			return false;
		boolean shiny = false;
		return !((entity instanceof SpiderLarvaeEntity _datEntB ? _datEntB.getEntityData().get(SpiderLarvaeEntity.DATA_shiny) : false));
	}
}

/*
 * Returns true unless the entity is a RoachRiverspawnEntity with DATA_shiny set. A null entity
 * gives false, and other entity types give true.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.RoachRiverspawnEntity;
import net.minecraft.world.entity.Entity;

public class RoachShinyProcedure {
	public static boolean execute(Entity entity) {
		if (entity == null)
			return false;
		boolean shiny = false;
		return !(entity instanceof RoachRiverspawnEntity _datEntB ? _datEntB.getEntityData().get(RoachRiverspawnEntity.DATA_shiny) : false);
	}
}

/*
 * Returns true unless the entity is an ant arsonist with its synced shiny flag set, so any non-ant
 * entity also gives true.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.AntArsonistEntity;
import net.minecraft.world.entity.Entity;

public class AntShinyProcedure {
	public static boolean execute(Entity entity) {
		if (entity == null)
			return false;
		boolean shiny = false;
		return (entity instanceof AntArsonistEntity _datEntBool && _datEntBool.getEntityData().get(AntArsonistEntity.DATA_shiny) == true) == false;
	}
}

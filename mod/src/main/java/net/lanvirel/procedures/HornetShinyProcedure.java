/*
 * Gives false for a HornetHarbingerEntity whose synced shiny flag is set, and true for any other
 * non-null entity.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.HornetHarbingerEntity;
import net.minecraft.world.entity.Entity;

public class HornetShinyProcedure {
	public static boolean execute(Entity entity) {
		if (entity == null)
			return false;
		boolean shiny = false;
		return (!((entity instanceof HornetHarbingerEntity _datEntB ? _datEntB.getEntityData().get(HornetHarbingerEntity.DATA_shiny) : false)));
	}
}

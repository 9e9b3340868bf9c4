/*
 * Returns true while overlay_green in the entity's player variables is above zero; a null entity
 * returns false.
 */
package net.lanvirel.procedures;

import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.world.entity.Entity;

public class GreenOverlayDisplayProcedure {
	public static boolean execute(Entity entity) {
		if (entity == null)
			return false;
		return entity.getData(LanvirelModVariables.PLAYER_VARIABLES).overlay_green > 0;
	}
}

/*
 * Returns true while the entity's player-variable attachment has a time_in_portal value above
 * zero.
 */
package net.lanvirel.procedures;

import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.world.entity.Entity;

public class PortalDisplayOverlayIngameProcedure {
	public static boolean execute(Entity entity) {
		if (entity == null)
			return false;
		return (entity.getData(LanvirelModVariables.PLAYER_VARIABLES)).time_in_portal > 0;
	}
}

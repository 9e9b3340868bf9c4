/*
 * Returns the entity's track_warp_cooldown from its player-variables attachment, or 0 when no
 * entity is given.
 */
package net.lanvirel.procedures;

import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.world.entity.Entity;

public class WarpCoolingProcedure {
	public static double execute(Entity entity) {
		if (entity == null)
			return 0;
		return (entity.getData(LanvirelModVariables.PLAYER_VARIABLES)).track_warp_cooldown;
	}
}

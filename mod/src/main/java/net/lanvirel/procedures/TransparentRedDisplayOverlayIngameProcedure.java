/*
 * Reports whether the red overlay should show: true only when the player variable overlay_red is
 * above 0, and false for a null entity.
 */
package net.lanvirel.procedures;

import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.world.entity.Entity;

public class TransparentRedDisplayOverlayIngameProcedure {
	public static boolean execute(Entity entity) {
		if (entity == null)
			return false;
		return (entity.getData(LanvirelModVariables.PLAYER_VARIABLES).overlay_red) > 0;
	}
}

/*
 * Reports whether an entity's stored inherent_power_cooldown is above a fixed threshold, as a
 * boolean check.
 */
package net.lanvirel.procedures;

import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.world.entity.Entity;

public class ImmortalImageReturnProcedure {
	public static boolean execute(Entity entity) {
		// A null entity returns false before any player variables are read.
		if (entity == null)
			return false;
		// True only while inherent_power_cooldown is strictly above 10800.
		return entity.getData(LanvirelModVariables.PLAYER_VARIABLES).inherent_power_cooldown > 10800;
	}
}

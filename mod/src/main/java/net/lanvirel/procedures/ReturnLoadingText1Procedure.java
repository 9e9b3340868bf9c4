/*
 * Builds a recharge label from inherent_power_cooldown; a value of zero or less gives an empty
 * string.
 */
package net.lanvirel.procedures;

import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.world.entity.Entity;

public class ReturnLoadingText1Procedure {
	public static String execute(Entity entity) {
		if (entity == null)
			return "";
		// Dividing by 20.0 and rounding turns a cooldown of 50 into "Power recharging: 3s".
		return (entity.getData(LanvirelModVariables.PLAYER_VARIABLES).inherent_power_cooldown) > 0
				? "Power recharging: "
						+ (Math.round((entity.getData(LanvirelModVariables.PLAYER_VARIABLES).inherent_power_cooldown) / 20.0))
						+ "s"
				: "";
	}
}

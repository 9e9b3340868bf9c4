package net.lanvirel.procedures;

import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.world.entity.Entity;

public class SwarmCooldownTextProcedure {

	/**
	 * Maps the cooldown to a ten-symbol bar. Thresholds are tested in ascending order, so the
	 * first match wins. A missing capability reads as a new PlayerVariables instance.
	 */
	public static String execute(Entity entity) {
		// A null entity gives an empty string rather than a bar.
		if (entity == null)
			return "";
		if (((entity.getData(LanvirelModVariables.PLAYER_VARIABLES)).blood_power_cooldown < 1)) {
			return "\u26AB\u26AB\u26AB\u26AB\u26AB\u26AB\u26AB\u26AB\u26AB\u26AB";
		}
		if (((entity.getData(LanvirelModVariables.PLAYER_VARIABLES)).blood_power_cooldown < 60)) {
			return "\u26AB\u26AB\u26AB\u26AB\u26AB\u26AB\u26AB\u26AB\u26AB\u26AA";
		}
		if (((entity.getData(LanvirelModVariables.PLAYER_VARIABLES)).blood_power_cooldown < 100)) {
			return "\u26AB\u26AB\u26AB\u26AB\u26AB\u26AB\u26AB\u26AB\u26AA\u26AA";
		}
		if (((entity.getData(LanvirelModVariables.PLAYER_VARIABLES)).blood_power_cooldown < 200)) {
			// Example: a cooldown of 150 fails the 1, 60 and 100 tests and lands here, giving
			// seven of the first symbol and then three of the second.
			return "\u26AB\u26AB\u26AB\u26AB\u26AB\u26AB\u26AB\u26AA\u26AA\u26AA";
		}
		if (((entity.getData(LanvirelModVariables.PLAYER_VARIABLES)).blood_power_cooldown < 300)) {
			return "\u26AB\u26AB\u26AB\u26AB\u26AB\u26AB\u26AA\u26AA\u26AA\u26AA";
		}
		if (((entity.getData(LanvirelModVariables.PLAYER_VARIABLES)).blood_power_cooldown < 400)) {
			return "\u26AB\u26AB\u26AB\u26AB\u26AB\u26AA\u26AA\u26AA\u26AA\u26AA";
		}
		if (((entity.getData(LanvirelModVariables.PLAYER_VARIABLES)).blood_power_cooldown < 500)) {
			return "\u26AB\u26AB\u26AB\u26AB\u26AA\u26AA\u26AA\u26AA\u26AA\u26AA";
		}
		if (((entity.getData(LanvirelModVariables.PLAYER_VARIABLES)).blood_power_cooldown < 600)) {
			return "\u26AB\u26AB\u26AB\u26AA\u26AA\u26AA\u26AA\u26AA\u26AA\u26AA";
		}
		if (((entity.getData(LanvirelModVariables.PLAYER_VARIABLES)).blood_power_cooldown < 700)) {
			return "\u26AB\u26AB\u26AA\u26AA\u26AA\u26AA\u26AA\u26AA\u26AA\u26AA";
		}
		if (((entity.getData(LanvirelModVariables.PLAYER_VARIABLES)).blood_power_cooldown < 790)) {
			return "\u26AB\u26AA\u26AA\u26AA\u26AA\u26AA\u26AA\u26AA\u26AA\u26AA";
		}
		// Cooldown 790 and above lands here, including the 1000 that SwarmPowerProcedure sets,
		// giving all ten of the second symbol.
		return "\u26AA\u26AA\u26AA\u26AA\u26AA\u26AA\u26AA\u26AA\u26AA\u26AA";
	}

}

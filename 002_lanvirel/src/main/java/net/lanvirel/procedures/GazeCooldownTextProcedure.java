package net.lanvirel.procedures;

import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.world.entity.Entity;

public class GazeCooldownTextProcedure {
	/**
	 * Ten-symbol bar of black and white circles. Checks run in ascending order, and the first
	 * threshold that matches wins.
	 */
	public static String execute(Entity entity) {
		if (entity == null)
			return "";
		// Below 1 (zero or negative) the bar is all black.
		if (entity.getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES).gaze_power_cooldown < 1) {
			return "\u26AB\u26AB\u26AB\u26AB\u26AB\u26AB\u26AB\u26AB\u26AB\u26AB";
		}
		// The first step is 60 wide and the rest are 100. For example, 250 gives six black and
		// four white.
		if (entity.getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES).gaze_power_cooldown < 60) {
			return "\u26AB\u26AB\u26AB\u26AB\u26AB\u26AB\u26AB\u26AB\u26AB\u26AA";
		}
		if (entity.getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES).gaze_power_cooldown < 100) {
			return "\u26AB\u26AB\u26AB\u26AB\u26AB\u26AB\u26AB\u26AB\u26AA\u26AA";
		}
		if (entity.getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES).gaze_power_cooldown < 200) {
			return "\u26AB\u26AB\u26AB\u26AB\u26AB\u26AB\u26AB\u26AA\u26AA\u26AA";
		}
		if (entity.getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES).gaze_power_cooldown < 300) {
			return "\u26AB\u26AB\u26AB\u26AB\u26AB\u26AB\u26AA\u26AA\u26AA\u26AA";
		}
		if (entity.getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES).gaze_power_cooldown < 400) {
			return "\u26AB\u26AB\u26AB\u26AB\u26AB\u26AA\u26AA\u26AA\u26AA\u26AA";
		}
		if (entity.getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES).gaze_power_cooldown < 500) {
			return "\u26AB\u26AB\u26AB\u26AB\u26AA\u26AA\u26AA\u26AA\u26AA\u26AA";
		}
		if (entity.getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES).gaze_power_cooldown < 600) {
			return "\u26AB\u26AB\u26AB\u26AA\u26AA\u26AA\u26AA\u26AA\u26AA\u26AA";
		}
		if (entity.getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES).gaze_power_cooldown < 700) {
			return "\u26AB\u26AB\u26AA\u26AA\u26AA\u26AA\u26AA\u26AA\u26AA\u26AA";
		}
		// The last step stops at 790, so 790 and above, including the 800 set on use, shows all
		// white.
		if (entity.getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES).gaze_power_cooldown < 790) {
			return "\u26AB\u26AA\u26AA\u26AA\u26AA\u26AA\u26AA\u26AA\u26AA\u26AA";
		}
		return "\u26AA\u26AA\u26AA\u26AA\u26AA\u26AA\u26AA\u26AA\u26AA\u26AA";
	}
}

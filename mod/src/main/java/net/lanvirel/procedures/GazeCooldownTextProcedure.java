/*
 * Turns the entity's gaze_power_cooldown player variable into a ten-symbol bar by comparing it
 * against rising thresholds, reading the attached data again for each comparison.
 */
package net.lanvirel.procedures;

import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.world.entity.Entity;

public class GazeCooldownTextProcedure {
	public static String execute(Entity entity) {
		// A null entity gives an empty string rather than a bar.
		if (entity == null)
			return "";
		// The first bound the cooldown falls under picks the bar. For example, 150 fails <1, <60
		// and <100, then matches <200, which gives seven ⚫ and three ⚪.
		if (((entity.getData(LanvirelModVariables.PLAYER_VARIABLES)).gaze_power_cooldown) < 1) {
			return "⚫⚫⚫⚫⚫⚫⚫⚫⚫⚫";
		} else if (((entity.getData(LanvirelModVariables.PLAYER_VARIABLES)).gaze_power_cooldown) < 60) {
			return "⚫⚫⚫⚫⚫⚫⚫⚫⚫⚪";
		} else if (((entity.getData(LanvirelModVariables.PLAYER_VARIABLES)).gaze_power_cooldown) < 100) {
			return "⚫⚫⚫⚫⚫⚫⚫⚫⚪⚪";
		} else if (((entity.getData(LanvirelModVariables.PLAYER_VARIABLES)).gaze_power_cooldown) < 200) {
			return "⚫⚫⚫⚫⚫⚫⚫⚪⚪⚪";
		} else if (((entity.getData(LanvirelModVariables.PLAYER_VARIABLES)).gaze_power_cooldown) < 300) {
			return "⚫⚫⚫⚫⚫⚫⚪⚪⚪⚪";
		} else if (((entity.getData(LanvirelModVariables.PLAYER_VARIABLES)).gaze_power_cooldown) < 400) {
			return "⚫⚫⚫⚫⚫⚪⚪⚪⚪⚪";
		} else if (((entity.getData(LanvirelModVariables.PLAYER_VARIABLES)).gaze_power_cooldown) < 500) {
			return "⚫⚫⚫⚫⚪⚪⚪⚪⚪⚪";
		} else if (((entity.getData(LanvirelModVariables.PLAYER_VARIABLES)).gaze_power_cooldown) < 600) {
			return "⚫⚫⚫⚪⚪⚪⚪⚪⚪⚪";
		} else if (((entity.getData(LanvirelModVariables.PLAYER_VARIABLES)).gaze_power_cooldown) < 700) {
			return "⚫⚫⚪⚪⚪⚪⚪⚪⚪⚪";
		} else if (((entity.getData(LanvirelModVariables.PLAYER_VARIABLES)).gaze_power_cooldown) < 790) {
			return "⚫⚪⚪⚪⚪⚪⚪⚪⚪⚪";
		} else {
			return "⚪⚪⚪⚪⚪⚪⚪⚪⚪⚪";
		}
	}
}

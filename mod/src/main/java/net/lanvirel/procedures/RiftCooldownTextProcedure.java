/*
 * Builds a ten-symbol cooldown bar from the player's rift_power_cooldown. The bounds are tested in
 * ascending order, so the first bound the cooldown falls under picks the string. Each higher band
 * turns one more symbol, counting from the right, from the 26AB character into the 26AA character.
 */
package net.lanvirel.procedures;

import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.world.entity.Entity;

public class RiftCooldownTextProcedure {
	public static String execute(Entity entity) {
		if (entity == null)
			return "";
		// Values below 1, including negatives, mean no cooldown is left, so all ten symbols are
		// the 26AB character.
		if (entity.getData(LanvirelModVariables.PLAYER_VARIABLES).rift_power_cooldown < 1) {
			return "\u26AB\u26AB\u26AB\u26AB\u26AB\u26AB\u26AB\u26AB\u26AB\u26AB";
		} else if (entity.getData(LanvirelModVariables.PLAYER_VARIABLES).rift_power_cooldown < 60) {
			return "\u26AB\u26AB\u26AB\u26AB\u26AB\u26AB\u26AB\u26AB\u26AB\u26AA";
		} else if (entity.getData(LanvirelModVariables.PLAYER_VARIABLES).rift_power_cooldown < 100) {
			return "\u26AB\u26AB\u26AB\u26AB\u26AB\u26AB\u26AB\u26AB\u26AA\u26AA";
		} else if (entity.getData(LanvirelModVariables.PLAYER_VARIABLES).rift_power_cooldown < 200) {
			return "\u26AB\u26AB\u26AB\u26AB\u26AB\u26AB\u26AB\u26AA\u26AA\u26AA";
		} else if (entity.getData(LanvirelModVariables.PLAYER_VARIABLES).rift_power_cooldown < 300) {
			return "\u26AB\u26AB\u26AB\u26AB\u26AB\u26AB\u26AA\u26AA\u26AA\u26AA";
		} else if (entity.getData(LanvirelModVariables.PLAYER_VARIABLES).rift_power_cooldown < 400) {
			return "\u26AB\u26AB\u26AB\u26AB\u26AB\u26AA\u26AA\u26AA\u26AA\u26AA";
		} else if (entity.getData(LanvirelModVariables.PLAYER_VARIABLES).rift_power_cooldown < 500) {
			return "\u26AB\u26AB\u26AB\u26AB\u26AA\u26AA\u26AA\u26AA\u26AA\u26AA";
		} else if (entity.getData(LanvirelModVariables.PLAYER_VARIABLES).rift_power_cooldown < 600) {
			return "\u26AB\u26AB\u26AB\u26AA\u26AA\u26AA\u26AA\u26AA\u26AA\u26AA";
		} else if (entity.getData(LanvirelModVariables.PLAYER_VARIABLES).rift_power_cooldown < 700) {
			return "\u26AB\u26AB\u26AA\u26AA\u26AA\u26AA\u26AA\u26AA\u26AA\u26AA";
		} else if (entity.getData(LanvirelModVariables.PLAYER_VARIABLES).rift_power_cooldown < 790) {
			return "\u26AB\u26AA\u26AA\u26AA\u26AA\u26AA\u26AA\u26AA\u26AA\u26AA";
		} else {
			return "\u26AA\u26AA\u26AA\u26AA\u26AA\u26AA\u26AA\u26AA\u26AA\u26AA";
		}
	}
}

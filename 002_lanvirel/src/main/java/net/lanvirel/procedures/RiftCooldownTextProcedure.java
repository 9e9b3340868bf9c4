package net.lanvirel.procedures;

import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.world.entity.Entity;

public class RiftCooldownTextProcedure {
	public static String execute(Entity entity) {
		if (entity == null)
			return "";
		// Ten-character bar in which each higher cooldown band swaps one more trailing character
		// for the other kind. Below 1 none are swapped, and at 790 and above all ten are. The
		// bands are uneven: 1–59, 60–99, then steps of 100 up to 699, then 700–789.
		return (entity.getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES).rift_power_cooldown) < 1
				? "\u26AB\u26AB\u26AB\u26AB\u26AB\u26AB\u26AB\u26AB\u26AB\u26AB"
				: (entity.getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES).rift_power_cooldown) < 60
						? "\u26AB\u26AB\u26AB\u26AB\u26AB\u26AB\u26AB\u26AB\u26AB\u26AA"
						: (entity.getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES).rift_power_cooldown) < 100
								? "\u26AB\u26AB\u26AB\u26AB\u26AB\u26AB\u26AB\u26AB\u26AA\u26AA"
								: (entity.getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES).rift_power_cooldown) < 200
										? "\u26AB\u26AB\u26AB\u26AB\u26AB\u26AB\u26AB\u26AA\u26AA\u26AA"
										: (entity.getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES).rift_power_cooldown) < 300
												? "\u26AB\u26AB\u26AB\u26AB\u26AB\u26AB\u26AA\u26AA\u26AA\u26AA"
												: (entity.getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES).rift_power_cooldown) < 400
														? "\u26AB\u26AB\u26AB\u26AB\u26AB\u26AA\u26AA\u26AA\u26AA\u26AA"
														: (entity.getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES).rift_power_cooldown) < 500
																? "\u26AB\u26AB\u26AB\u26AB\u26AA\u26AA\u26AA\u26AA\u26AA\u26AA"
																: (entity.getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES).rift_power_cooldown) < 600
																		? "\u26AB\u26AB\u26AB\u26AA\u26AA\u26AA\u26AA\u26AA\u26AA\u26AA"
																		: (entity.getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES).rift_power_cooldown) < 700
																				? "\u26AB\u26AB\u26AA\u26AA\u26AA\u26AA\u26AA\u26AA\u26AA\u26AA"
																				: (entity.getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES).rift_power_cooldown) < 790
																						? "\u26AB\u26AA\u26AA\u26AA\u26AA\u26AA\u26AA\u26AA\u26AA\u26AA"
																						: "\u26AA\u26AA\u26AA\u26AA\u26AA\u26AA\u26AA\u26AA\u26AA\u26AA";
	}
}

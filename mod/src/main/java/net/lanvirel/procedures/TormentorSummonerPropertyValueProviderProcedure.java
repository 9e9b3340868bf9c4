/*
 * Exposes the player variable tormentor_summon_active as a numeric item property value, returning
 * 0 for a null entity.
 */
package net.lanvirel.procedures;

import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.world.entity.Entity;

public class TormentorSummonerPropertyValueProviderProcedure {
	public static double execute(Entity entity) {
		if (entity == null)
			return 0;
		return (entity.getData(LanvirelModVariables.PLAYER_VARIABLES).tormentor_summon_active);
	}
}

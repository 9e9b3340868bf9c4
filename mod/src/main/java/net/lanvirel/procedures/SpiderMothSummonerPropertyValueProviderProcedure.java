package net.lanvirel.procedures;

import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.world.entity.Entity;

/**
 * Returns the moth_summon_active player variable as a double, or 0 for a null entity.
 */
public class SpiderMothSummonerPropertyValueProviderProcedure {
	public static double execute(Entity entity) {
		if (entity == null)
			return 0;
		return entity.getData(LanvirelModVariables.PLAYER_VARIABLES).moth_summon_active;
	}
}

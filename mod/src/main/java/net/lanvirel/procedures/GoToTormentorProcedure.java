/*
 * Returns true unless the entity is a TormentorScorpioidSummonEntity with its synced flee_mode
 * flag set; any other non-null entity gives true.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.TormentorScorpioidSummonEntity;
import net.minecraft.world.entity.Entity;

public class GoToTormentorProcedure {
	public static boolean execute(Entity entity) {
		if (entity == null)
			return false;
		return (!((entity instanceof TormentorScorpioidSummonEntity _datEntB ? _datEntB.getEntityData().get(TormentorScorpioidSummonEntity.DATA_flee_mode) : false)));
	}
}

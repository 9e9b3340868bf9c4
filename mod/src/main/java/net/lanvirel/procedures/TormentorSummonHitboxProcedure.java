/*
 * Sizes a tormentor summon's hitbox from its synced DATA_ownerkills count, growing from a base of
 * 0.9 and capped at 3.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.TormentorSummonEntity;
import net.minecraft.world.entity.Entity;

public class TormentorSummonHitboxProcedure {
	public static double execute(Entity entity) {
		if (entity == null)
			return 0;
		// The cap is checked first, so any count above 200 returns 3 without using the formula.
		if ((entity instanceof TormentorSummonEntity _dataEntity ? _dataEntity.getEntityData().get(TormentorSummonEntity.DATA_ownerkills) : 0) > 200) {
			return 3;
		}
		// A count of 0, or an entity that is not a summon, gives the base 0.9.
		return 0.9 + (entity instanceof TormentorSummonEntity _dataEntity ? _dataEntity.getEntityData().get(TormentorSummonEntity.DATA_ownerkills) : 0) / 100;
	}
}

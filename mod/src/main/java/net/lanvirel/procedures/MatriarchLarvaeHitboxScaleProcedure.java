/*
 * Maps the larva's DATA_grow counter to a hitbox scale in three bands. For example, grow 8000
 * gives 0.7, and any other entity type gives 0.4.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.SpiderMatriarchLarvaeEntity;
import net.minecraft.world.entity.Entity;

public class MatriarchLarvaeHitboxScaleProcedure {
	public static double execute(Entity entity) {
		if (entity == null)
			return 0;
		// The bands are: above 11990 gives 1, above 6000 gives 0.7, and everything else gives 0.4.
		// A null entity gives 0.
		if (((entity instanceof SpiderMatriarchLarvaeEntity _datEntI ? _datEntI.getEntityData().get(SpiderMatriarchLarvaeEntity.DATA_grow) : 0)) > 11990) {
			return 1;
		} else if (((entity instanceof SpiderMatriarchLarvaeEntity _datEntI ? _datEntI.getEntityData().get(SpiderMatriarchLarvaeEntity.DATA_grow) : 0)) > 6000) {
			return 0.7;
		} else {
			return 0.4;
		}
	}
}

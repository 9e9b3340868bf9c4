/*
 * Returns the DATA_size value of an EnormousSpiderHallucinationEntity. Any other entity type, or
 * null, gives 0.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.EnormousSpiderHallucinationEntity;
import net.minecraft.world.entity.Entity;

public class RandomSpiderSizeProcedure {
	public static double execute(Entity entity) {
		if (entity == null)
			return 0;
		return (entity instanceof EnormousSpiderHallucinationEntity _datEntI ? _datEntI.getEntityData().get(EnormousSpiderHallucinationEntity.DATA_size) : 0);
	}
}

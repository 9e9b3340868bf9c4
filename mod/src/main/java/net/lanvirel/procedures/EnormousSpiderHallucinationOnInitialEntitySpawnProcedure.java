/*
 * At initial spawn, gives an EnormousSpiderHallucinationEntity a synced size drawn uniformly from
 * the integers 2 to 6, using a fresh random source for each call. Any other entity is left
 * unchanged.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.EnormousSpiderHallucinationEntity;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;

public class EnormousSpiderHallucinationOnInitialEntitySpawnProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		// The hallucination gets a size of 2 to 6 inclusive, which RandomSpiderSizeProcedure
		// returns as its scale. Other entities are left as they are.
		if (entity instanceof EnormousSpiderHallucinationEntity _datEntSetI)
			_datEntSetI.getEntityData().set(EnormousSpiderHallucinationEntity.DATA_size, Mth.nextInt(RandomSource.create(), 2, 6));
	}
}

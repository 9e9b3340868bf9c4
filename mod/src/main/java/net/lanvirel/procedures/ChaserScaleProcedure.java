/*
 * Returns the synced random_size of a spider chaser hallucination divided by 10, so 20 gives 2.
 * Both nextDouble bounds are that same value, and Mth.nextDouble returns the lower bound when the
 * bounds are equal, so the fresh random source never changes the result; other entities give 0.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.SpiderChaserHallucinationEntity;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;

public class ChaserScaleProcedure {
	public static double execute(Entity entity) {
		if (entity == null)
			return 0;
		return Mth.nextDouble(RandomSource.create(), ((entity instanceof SpiderChaserHallucinationEntity _datEntI ? _datEntI.getEntityData().get(SpiderChaserHallucinationEntity.DATA_random_size) : 0) / 10), ((entity instanceof SpiderChaserHallucinationEntity _datEntI ? _datEntI.getEntityData().get(SpiderChaserHallucinationEntity.DATA_random_size) : 0) / 10));
	}
}

/*
 * Gives a tormentor shield's hitbox scale as one third of its synced DATA_growsize value, and 0
 * for a null entity or any other entity type.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.TormentorShieldEntity;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;

public class TormentorShieldHitboxScaleProcedure {
	public static double execute(Entity entity) {
		if (entity == null)
			return 0;
		// With both nextDouble bounds equal to growsize, the result is growsize itself, so a
		// growsize of 3 yields a hitbox scale of 1.
		return Mth.nextDouble(RandomSource.create(), entity instanceof TormentorShieldEntity _dataEntity ? _dataEntity.getEntityData().get(TormentorShieldEntity.DATA_growsize) : 0,
				entity instanceof TormentorShieldEntity _dataEntity ? _dataEntity.getEntityData().get(TormentorShieldEntity.DATA_growsize) : 0) / 3;
	}
}

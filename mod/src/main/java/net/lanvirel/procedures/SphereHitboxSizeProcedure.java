/*
 * Mth.nextDouble returns its minimum when min equals max, so the random source has no effect and
 * the result is DATA_growsize / 150. For example, a growsize of 300 gives 2, and a
 * non-TormentorSphereEntity gives 0.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.TormentorSphereEntity;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;

public class SphereHitboxSizeProcedure {
	public static double execute(Entity entity) {
		if (entity == null)
			return 0;
		return Mth.nextDouble(RandomSource.create(), (entity instanceof TormentorSphereEntity _datEntI ? _datEntI.getEntityData().get(TormentorSphereEntity.DATA_growsize) : 0) / 150,
				(entity instanceof TormentorSphereEntity _datEntI ? _datEntI.getEntityData().get(TormentorSphereEntity.DATA_growsize) : 0) / 150);
	}
}

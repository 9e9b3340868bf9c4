/*
 * Computes a hitbox scale for a spider recluse from its synced size, as size divided by 15.
 * Mth.nextDouble gets the same value for both bounds, so it returns that value and the new
 * RandomSource never changes the result.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.SpiderRecluseEntity;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.neoforged.fml.ModList;

public class RecluseHitboxScaleProcedure {
	public static double execute(Entity entity) {
		// A null entity gives scale 0, and any other entity type reads size 0, which also gives 0.
		if (entity == null)
			return 0;
		// With nyfsspiders loaded, the scale is capped at 0.99, and hanging on a web forces 0.99.
		// Size 15 gives 15 / 15 = 1, so it becomes 0.99.
		if (ModList.get().isLoaded("nyfsspiders")) {
			// The hanging check runs first, so hanging on a web wins whatever the size.
			if (((entity instanceof SpiderRecluseEntity _datEntI ? _datEntI.getEntityData().get(SpiderRecluseEntity.DATA_hangweb) : 0)) > 0) {
				return 0.99;
			} else if (Mth.nextDouble(RandomSource.create(), (entity instanceof SpiderRecluseEntity _datEntI ? _datEntI.getEntityData().get(SpiderRecluseEntity.DATA_size) : 0) / 15d,
					(entity instanceof SpiderRecluseEntity _datEntI ? _datEntI.getEntityData().get(SpiderRecluseEntity.DATA_size) : 0) / 15d) > 0.99) {
				return 0.99;
			} else {
				// Size 6 gives 6 / 15 = 0.4 here.
				return Mth.nextDouble(RandomSource.create(), (entity instanceof SpiderRecluseEntity _datEntI ? _datEntI.getEntityData().get(SpiderRecluseEntity.DATA_size) : 0) / 15d,
						(entity instanceof SpiderRecluseEntity _datEntI ? _datEntI.getEntityData().get(SpiderRecluseEntity.DATA_size) : 0) / 15d);
			}
		} else {
			// Without that mod there is no cap, so size 15 gives 1.
			return Mth.nextDouble(RandomSource.create(), (entity instanceof SpiderRecluseEntity _datEntI ? _datEntI.getEntityData().get(SpiderRecluseEntity.DATA_size) : 0) / 15d,
					(entity instanceof SpiderRecluseEntity _datEntI ? _datEntI.getEntityData().get(SpiderRecluseEntity.DATA_size) : 0) / 15d);
		}
	}
}

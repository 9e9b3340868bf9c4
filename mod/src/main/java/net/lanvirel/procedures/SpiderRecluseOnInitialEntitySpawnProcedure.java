/*
 * At first spawn, a recluse gets a random whole size from 3 to 8, stored in its synced size value;
 * e.g. 5 is drawn at 0.5. Other entities are ignored.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.SpiderRecluseEntity;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;

public class SpiderRecluseOnInitialEntitySpawnProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		// A size from 3 to 8 inclusive; SpiderRecluseEntityVisualScaleProcedure draws it at a tenth
		// of that.
		if (entity instanceof SpiderRecluseEntity _datEntSetI)
			_datEntSetI.getEntityData().set(SpiderRecluseEntity.DATA_size, Mth.nextInt(RandomSource.create(), 3, 8));
	}
}

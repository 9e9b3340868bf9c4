/*
 * Stores a climb radius of 3 under the persistent key "climbradius" at first spawn, twice the 1.5
 * that the lunger and tamed-tarantula procedures store.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class SpiderPatriarchOnInitialEntitySpawnProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// The colossus reaches walls further away than the smaller spiders.
		entity.getPersistentData().putDouble("climbradius", 3);
	}
}

/*
 * On first spawn, marks a mob as persistent so natural despawning never removes it. Null and
 * entities that are not mobs are ignored.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class TormentorTestOnInitialEntitySpawnProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// The tier never despawns while the fight lasts.
		if (entity instanceof net.minecraft.world.entity.Mob _mob)
			_mob.setPersistenceRequired();
	}
}

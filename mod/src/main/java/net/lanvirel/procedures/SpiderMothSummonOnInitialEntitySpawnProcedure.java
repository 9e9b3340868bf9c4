/*
 * At first spawn, any Mob is marked persistence-required, which stops natural despawning; entities
 * that are not a Mob are left untouched.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.LevelAccessor;

public class SpiderMothSummonOnInitialEntitySpawnProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// Summoned mounts stay in the world instead of despawning.
		if (entity instanceof Mob _mob)
			_mob.setPersistenceRequired();
	}
}

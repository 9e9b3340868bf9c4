/*
 * Marks a Mob as persistence-required when called. Other entities are ignored, and the world and
 * position arguments are never read.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.LevelAccessor;

public class BewitcherGiantSpawnProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// The giant bewitcher is a mount: it stays in the world instead of despawning.
		if (entity instanceof Mob _mob)
			_mob.setPersistenceRequired();
	}
}

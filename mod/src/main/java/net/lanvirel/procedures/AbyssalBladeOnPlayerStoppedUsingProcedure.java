/*
 * Writes 20 into the entity's persisted "abysstimer" value and ignores a null entity.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;

public class AbyssalBladeOnPlayerStoppedUsingProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		entity.getPersistentData().putDouble("abysstimer", 20);
	}
}

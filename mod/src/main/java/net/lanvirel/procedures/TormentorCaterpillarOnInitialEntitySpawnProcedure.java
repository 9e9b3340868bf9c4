/*
 * At spawn, a 1-in-2 roll marks the entity with clockwisever in persistent data; otherwise the key
 * is left absent.
 */
package net.lanvirel.procedures;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;

public class TormentorCaterpillarOnInitialEntitySpawnProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		if (Mth.nextInt(RandomSource.create(), 1, 2) == 1) {
			entity.getPersistentData().putBoolean("clockwisever", true);
		}
	}
}

/*
 * Gives a newly spawned entity a random eagletickslow value from 600 to 1200 inclusive, kept in
 * its persistent data.
 */
package net.lanvirel.procedures;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;

public class WaspNemesisOnInitialEntitySpawnProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		entity.getPersistentData().putDouble("eagletickslow", Mth.nextInt(RandomSource.create(), 600, 1200));
	}
}

/*
 * Sets the persistent counter hallucination_time to 0 when a hallucination entity spawns; a null
 * entity is skipped and nothing else is changed.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class ChaserScorpioidHallucinationSpawnProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// The hallucination starts its life count at 0; HallucinationScorpioidTickProcedure ends it.
		entity.getPersistentData().putDouble("hallucination_time", 0);
	}
}

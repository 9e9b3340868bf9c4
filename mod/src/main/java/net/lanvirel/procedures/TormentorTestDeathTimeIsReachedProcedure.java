/*
 * Spawns a burst of 40 large smoke particles half a block above the given point, spread 0.4, 0.3,
 * 0.4. On the client the level is not a ServerLevel, so nothing happens there.
 */
package net.lanvirel.procedures;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelAccessor;

public class TormentorTestDeathTimeIsReachedProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z) {
		// The tormentor tier dissolves into smoke when its death time is reached.
		if (world instanceof ServerLevel _level)
			_level.sendParticles(ParticleTypes.LARGE_SMOKE, x, y + 0.5, z, 40, 0.4, 0.3, 0.4, 0.05);
	}
}

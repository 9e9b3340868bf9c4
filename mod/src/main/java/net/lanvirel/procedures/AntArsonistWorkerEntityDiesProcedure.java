/*
 * Spawns twelve flame particles just above the given position, spread 0.3 horizontally and 0.2
 * vertically, at speed 0.02. Only a ServerLevel sends them, so a call on the client shows nothing.
 */
package net.lanvirel.procedures;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class AntArsonistWorkerEntityDiesProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// An arsonist ant goes out in a puff of flame.
		if (world instanceof ServerLevel _level)
			_level.sendParticles(ParticleTypes.FLAME, x, y + 0.3, z, 12, 0.3, 0.2, 0.3, 0.02);
	}
}

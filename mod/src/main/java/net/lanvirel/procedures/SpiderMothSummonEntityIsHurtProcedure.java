/*
 * When hurt, the server sends 10 white-ash particles 0.5 above the given position, spread 0.4, 0.3
 * and 0.4 blocks, at speed 0.05; the client does nothing.
 */
package net.lanvirel.procedures;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelAccessor;

public class SpiderMothSummonEntityIsHurtProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z) {
		// Dust shakes off the moth's wings when it is hit.
		if (world instanceof ServerLevel _level)
			_level.sendParticles(ParticleTypes.WHITE_ASH, x, y + 0.5, z, 10, 0.4, 0.3, 0.4, 0.05);
	}
}

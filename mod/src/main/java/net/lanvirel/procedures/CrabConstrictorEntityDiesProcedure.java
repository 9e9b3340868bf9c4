/*
 * On a server level, spawns 15 bubble-pop particles half a block above where a crab constrictor
 * died; elsewhere it does nothing.
 */
package net.lanvirel.procedures;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelAccessor;

public class CrabConstrictorEntityDiesProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z) {
		// The crab bursts in a froth of bubbles.
		if (world instanceof ServerLevel _level)
			_level.sendParticles(ParticleTypes.BUBBLE_POP, x, y + 0.5, z, 15, 0.4, 0.3, 0.4, 0.05);
	}
}

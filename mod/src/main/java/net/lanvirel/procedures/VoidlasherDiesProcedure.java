/*
 * Emits 40 reverse portal particles half a block above the death point, on the server only. Client
 * levels are not a ServerLevel, so the call does nothing there.
 */
package net.lanvirel.procedures;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelAccessor;

public class VoidlasherDiesProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z) {
		// The voidlasher is pulled back into the void.
		if (world instanceof ServerLevel _level)
			_level.sendParticles(ParticleTypes.REVERSE_PORTAL, x, y + 0.5, z, 40, 0.4, 0.3, 0.4, 0.05);
	}
}

/*
 * On a server level, sends 15 poof particles half a block above the death point, spread 0.5, 0.3,
 * 0.5 at speed 0.02. entity is only checked for null.
 */
package net.lanvirel.procedures;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class BeetleBulwarkEntityDiesProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// The shell cracks apart in a cloud of dust.
		if (world instanceof ServerLevel _level)
			_level.sendParticles(ParticleTypes.POOF, x, y + 0.5, z, 15, 0.5, 0.3, 0.5, 0.02);
	}
}

/*
 * On death, the server sends 40 white-ash particles centred half the body height above the given
 * position, spread 1 block along each axis, at speed 0.05.
 */
package net.lanvirel.procedures;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class SpiderMothEntityDiesProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// The moth's wings scatter as dust.
		if (world instanceof ServerLevel _level)
			_level.sendParticles(ParticleTypes.WHITE_ASH, x, y + entity.getBbHeight() / 2, z, 40, 1, 1, 1, 0.05);
	}
}

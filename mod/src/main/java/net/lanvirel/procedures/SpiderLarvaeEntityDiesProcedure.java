/*
 * On death, the server sends six poof particles from half a block above the given point, the same
 * burst the brood uses. Nothing is sent unless the level is a ServerLevel.
 */
package net.lanvirel.procedures;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class SpiderLarvaeEntityDiesProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// A larva bursts in a small puff.
		if (world instanceof ServerLevel _level)
			_level.sendParticles(ParticleTypes.POOF, x, y + 0.5, z, 6, 0.4, 0.3, 0.4, 0.05);
	}
}

/*
 * When a larva dies, spawns ten end-rod particles slightly above its position, only on a server
 * level and only when the synced shinier flag was set at spawn by
 * CentipedeEvictorLarvaeOnInitialEntitySpawnProcedure.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.CentipedeEvictorLarvaeEntity;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class CentipedeEvictorLarvaeEntityDiesProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// A shinier larva leaves a glint behind.
		if (world instanceof ServerLevel _level && entity instanceof CentipedeEvictorLarvaeEntity _datEntL && _datEntL.getEntityData().get(CentipedeEvictorLarvaeEntity.DATA_shinier))
			_level.sendParticles(ParticleTypes.END_ROD, x, y + 0.3, z, 10, 0.3, 0.2, 0.3, 0.05);
	}
}

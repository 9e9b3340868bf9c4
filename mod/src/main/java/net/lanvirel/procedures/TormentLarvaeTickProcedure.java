/*
 * Runs on the server only: counts a persistent growtime for each tormentor larva and raises its
 * synced size by one each time the count reaches 1200.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.TormentorLarvaeEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class TormentLarvaeTickProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// The client returns here, so only the server's counter advances; clients see the size
		// through the synced entity data.
		if (world.isClientSide() || !(entity instanceof TormentorLarvaeEntity _larvae))
			return;
		// The larva grows one size every 1200 ticks of its life, up to size 4.
		entity.getPersistentData().putDouble("growtime", entity.getPersistentData().getDoubleOr("growtime", 0) + 1);
		// At size 4 the counter keeps rising without being reset, but the size check blocks any
		// further growth. From size 1, reaching 4 takes 3 × 1200 = 3600 ticks.
		if (entity.getPersistentData().getDoubleOr("growtime", 0) >= 1200 && _larvae.getEntityData().get(TormentorLarvaeEntity.DATA_sizevar) < 4) {
			entity.getPersistentData().putDouble("growtime", 0);
			_larvae.getEntityData().set(TormentorLarvaeEntity.DATA_sizevar, _larvae.getEntityData().get(TormentorLarvaeEntity.DATA_sizevar) + 1);
		}
	}
}

/*
 * At first spawn, sets the larva's synced size to 1 and its persistent growtime counter to 0, the
 * starting point TormentLarvaeTickProcedure counts from.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.TormentorLarvaeEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class TormentorLarvaeOnInitialEntitySpawnProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// Every larva starts at the smallest size and grows from there.
		if (entity instanceof TormentorLarvaeEntity _datEntSetI)
			_datEntSetI.getEntityData().set(TormentorLarvaeEntity.DATA_sizevar, 1);
		// growtime is reset for any entity passed, larva or not.
		entity.getPersistentData().putDouble("growtime", 0);
	}
}

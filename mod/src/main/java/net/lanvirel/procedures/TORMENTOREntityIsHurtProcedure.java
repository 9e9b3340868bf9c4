/*
 * On each hit, restarts the tormentor's synced time-since-attacked counter and copies its current
 * health into the world's map variables.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.TORMENTOREntity;
import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

public class TORMENTOREntityIsHurtProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// A hit restarts the time since the tormentor was attacked, and the world keeps its health.
		if (entity instanceof TORMENTOREntity _datEntSetI)
			_datEntSetI.getEntityData().set(TORMENTOREntity.DATA_time_since_attacked, 0);
		if (entity instanceof LivingEntity _livEnt) {
			// The stored value is whatever getHealth returns when this runs;
			// TORMENTOREntityDiesProcedure later resets the same field to 0.
			LanvirelModVariables.MapVariables.get(world).tormentor_health = _livEnt.getHealth();
			// markSyncDirty comes after the write, so the sync it flags carries the new health.
			LanvirelModVariables.MapVariables.get(world).markSyncDirty();
		}
	}
}

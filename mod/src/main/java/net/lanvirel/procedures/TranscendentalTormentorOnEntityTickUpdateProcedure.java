/*
 * Each server tick, copies the transcendental tormentor's coordinates, yaw and health into the map
 * variables saved with the world, and flags them for sync. It then advances the entity's
 * time-since-attacked counter. The map variables hold only one set of these fields, so they show
 * whichever entity wrote last.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.TORMENTOREntity;
import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

public class TranscendentalTormentorOnEntityTickUpdateProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// Map variables are written only from the server side.
		if (world.isClientSide())
			return;
		// The world keeps the tormentor's position, rotation and health up to date each tick, so
		// it can be placed again where it was.
		LanvirelModVariables.MapVariables.get(world).tormentor_x = x;
		LanvirelModVariables.MapVariables.get(world).tormentor_y = y;
		LanvirelModVariables.MapVariables.get(world).tormentor_z = z;
		LanvirelModVariables.MapVariables.get(world).tormentor_rotation = entity.getYRot();
		// Health is stored only for living entities; otherwise the last saved health stays.
		if (entity instanceof LivingEntity _livEnt)
			LanvirelModVariables.MapVariables.get(world).tormentor_health = _livEnt.getHealth();
		LanvirelModVariables.MapVariables.get(world).markSyncDirty();
		// Time since the last hit counts up one per tick.
		if (entity instanceof TORMENTOREntity _datEntSetI)
			_datEntSetI.getEntityData().set(TORMENTOREntity.DATA_time_since_attacked, _datEntSetI.getEntityData().get(TORMENTOREntity.DATA_time_since_attacked) + 1);
	}
}

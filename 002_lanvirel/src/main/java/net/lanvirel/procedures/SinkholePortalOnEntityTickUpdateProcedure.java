/*
 * Ticks a sinkhole portal entity. The portal is locked in place and discarded if its stored
 * overworld spawn point is unset. Otherwise it damages every entity its hitbox search matches and
 * sends tame animals and players to that stored point in the overworld. Smoke and portal particles
 * mark the portal, and matching particles are drawn at the destination in the overworld. A
 * despawn_time counter in the entity's extra data removes the portal after a fixed number of
 * ticks.
 */
package net.lanvirel.procedures;

import net.lanvirel.extras.ExtraFabricData;
import net.lanvirel.extras.ExtraProceduresSupport;
import net.lanvirel.init.LanvirelModParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

public class SinkholePortalOnEntityTickUpdateProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		ExtraProceduresSupport.lockMobMovement(entity, 20.0);
		// A point of exactly 0,0,0 counts as unset because missing keys also read as 0. The
		// discard happens only on the server, and the particle and counter steps below still run
		// on this tick.
		if (ExtraFabricData.data(entity).getDoubleOr("overworld_spawn_x", 0) == 0 && ExtraFabricData.data(entity).getDoubleOr("overworld_spawn_y", 0) == 0
				&& ExtraFabricData.data(entity).getDoubleOr("overworld_spawn_z", 0) == 0) {
			if (!entity.level().isClientSide())
				entity.discard();
		} else {
			// Every match is damaged, whether or not it is teleported afterwards.
			for (ExtraProceduresSupport.HitboxMatch<Entity> _extraHitboxMatch : ExtraProceduresSupport.hitboxMatchesInCuboid(world, Entity.class, entity.getX(),
			entity.getY(), entity.getZ(), 3, (double) 1.5, 3, 64.0, true)) {
				Entity entityiterator = _extraHitboxMatch.parent();
				_extraHitboxMatch.damageTarget();
				// Only tame animals and players are teleported; any other match just takes the
				// damage.
				if (entityiterator instanceof TamableAnimal _tamEnt7 && _tamEnt7.isTame() || entityiterator instanceof Player) {
					ExtraProceduresSupport.teleportToDimension(entityiterator,
							(ExtraFabricData.data(entity).getDoubleOr("overworld_spawn_x", 0)), (ExtraFabricData.data(entity).getDoubleOr("overworld_spawn_y", 0)),
							(ExtraFabricData.data(entity).getDoubleOr("overworld_spawn_z", 0)), "minecraft:overworld");
				}
			}
			// The overworld is fetched through the server, so the destination particles appear
			// there even when the portal is in another dimension. On the client this step is
			// skipped.
			if (world instanceof ServerLevel _origLevel) {
				LevelAccessor _switchworld23 = _origLevel.getServer().getLevel(Level.OVERWORLD);
				if (_switchworld23 != null)
					worldSwitch23(_switchworld23, entity);
			}
		}
		// Heavy smoke is spawned half a block up on every tick, including the tick on which the
		// portal is discarded.
		ExtraProceduresSupport.spawnParticles(world, LanvirelModParticleTypes.HEAVY_SMOKE, entity.getX(), (entity.getY() + 0.5), entity.getZ(), 0, 0, 0, 0, (int) 2,
				(boolean) true);
		// tickCount % 8 == 1 fires on ticks 1, 9, 17 and so on, stacking portal particles at 0.1,
		// 0.6 and 1.1 above the entity.
		if (entity.tickCount % (int) (8) == 1) {
			ExtraProceduresSupport.spawnParticles(world, LanvirelModParticleTypes.SINK_PORTAL, entity.getX(), (entity.getY() + 1.1), entity.getZ(), 0, 0, 0, 0,
					(int) 2, (boolean) true);
			ExtraProceduresSupport.spawnParticles(world, LanvirelModParticleTypes.SINK_PORTAL, entity.getX(), (entity.getY() + 0.6), entity.getZ(), 0, 0, 0, 0,
					(int) 2, (boolean) true);
			ExtraProceduresSupport.spawnParticles(world, LanvirelModParticleTypes.SINK_PORTAL, entity.getX(), (entity.getY() + 0.1), entity.getZ(), 0, 0, 0, 0,
					(int) 2, (boolean) true);
		}
		// Starting from 0, the counter rises by one per call, so the 1202nd call reads 1201, which
		// is above 1200, and discards the portal on the server.
		if (ExtraFabricData.data(entity).getDoubleOr("despawn_time", 0) > 1200) {
			if (!entity.level().isClientSide())
				entity.discard();
		} else {
			ExtraFabricData.data(entity).putDouble("despawn_time", (ExtraFabricData.data(entity).getDoubleOr("despawn_time", 0) + 1));
		}
	}

	/**
	 * Draws the destination markers at the stored overworld coordinates in the given level. Portal
	 * particles use the same every-eighth-tick timing, and smoke is drawn on every call.
	 */
	private static void worldSwitch23(LevelAccessor world, Entity entity) {
		if (entity.tickCount % (int) (8) == 1) {
			ExtraProceduresSupport.spawnParticles(world, LanvirelModParticleTypes.SINK_PORTAL, (ExtraFabricData.data(entity).getDoubleOr("overworld_spawn_x", 0)),
					(ExtraFabricData.data(entity).getDoubleOr("overworld_spawn_y", 0)),
					(ExtraFabricData.data(entity).getDoubleOr("overworld_spawn_z", 0)), 0, 0, 0, 0, (int) 2, (boolean) true);
		}
		ExtraProceduresSupport.spawnParticles(world, LanvirelModParticleTypes.HEAVY_SMOKE, (ExtraFabricData.data(entity).getDoubleOr("overworld_spawn_x", 0)),
				(ExtraFabricData.data(entity).getDoubleOr("overworld_spawn_y", 0)), (ExtraFabricData.data(entity).getDoubleOr("overworld_spawn_z", 0)), 0, 0,
				0, 0, (int) 2, (boolean) true);
	}
}

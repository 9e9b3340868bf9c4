/*
 * Per-call update for a portal entity whose destination is stored in persistent
 * overworld_spawn_x/y/z. With no destination it removes itself on the server. Otherwise it calls
 * damageTarget on each hitbox match nearby and teleports tame animals and players to those
 * coordinates in the overworld. It also emits particles both at the portal and at the destination,
 * and a despawn_time counter removes the portal after it passes 1200.
 */
package net.lanvirel.procedures;

import net.lanvirel.extras.ExtraProceduresSupport;
import net.lanvirel.init.LanvirelModParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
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
		ExtraProceduresSupport.lockMobMovement(entity, 20);
		// getDoubleOr returns 0 for missing keys, so all three reading 0 means no destination; a
		// real target at exactly 0, 0, 0 is treated the same way. After discard the method still
		// goes on to emit particles and bump despawn_time.
		if ((entity.getPersistentData().getDoubleOr("overworld_spawn_x", 0) == 0)
				&& (entity.getPersistentData().getDoubleOr("overworld_spawn_y", 0) == 0)
				&& (entity.getPersistentData().getDoubleOr("overworld_spawn_z", 0) == 0)) {
			if (!entity.level().isClientSide()) {
				entity.discard();
			}
		} else {
			for (var hitboxMatch : ExtraProceduresSupport.hitboxMatchesInCuboid(world, Entity.class, entity.getX(), entity.getY(), entity.getZ(), 3, 1.5,
					3, 64, true)) {
				Entity entityiterator = hitboxMatch.parent();
				hitboxMatch.damageTarget();
				// Every match has damageTarget called, but only tame TamableAnimals and players
				// are moved.
				if (entityiterator instanceof TamableAnimal _tamIs && _tamIs.isTame() || entityiterator instanceof Player) {
					ExtraProceduresSupport.teleportToDimension(entityiterator, entity.getPersistentData().getDoubleOr("overworld_spawn_x", 0),
							entity.getPersistentData().getDoubleOr("overworld_spawn_y", 0),
							entity.getPersistentData().getDoubleOr("overworld_spawn_z", 0), "minecraft:overworld");
				}
			}
			// Server only: the overworld level is fetched so worldSwitch23 can place particles at
			// the destination in that dimension.
			if (world instanceof ServerLevel _level) {
				{
					LevelAccessor destinationWorld = _level.getServer().getLevel(Level.OVERWORLD);
					if (destinationWorld != null) {
						worldSwitch23(destinationWorld, entity);
					}
				}
			}
		}
		ExtraProceduresSupport.spawnParticles(world, (SimpleParticleType) LanvirelModParticleTypes.HEAVY_SMOKE.get(), entity.getX(), (entity.getY() + 0.5), entity.getZ(), 0, 0, 0, 0, 2, true);
		// True on ticks 1, 9, 17 and so on, so the three stacked SINK_PORTAL particles appear
		// every 8 ticks while HEAVY_SMOKE appears on every call.
		if (entity.tickCount % 8 == 1) {
			ExtraProceduresSupport.spawnParticles(world, (SimpleParticleType) LanvirelModParticleTypes.SINK_PORTAL.get(), entity.getX(), (entity.getY() + 1.1), entity.getZ(), 0, 0, 0, 0, 2, true);
			ExtraProceduresSupport.spawnParticles(world, (SimpleParticleType) LanvirelModParticleTypes.SINK_PORTAL.get(), entity.getX(), (entity.getY() + 0.6), entity.getZ(), 0, 0, 0, 0, 2, true);
			ExtraProceduresSupport.spawnParticles(world, (SimpleParticleType) LanvirelModParticleTypes.SINK_PORTAL.get(), entity.getX(), (entity.getY() + 0.1), entity.getZ(), 0, 0, 0, 0, 2, true);
		}
		// Call n reads n - 1, so the check first passes on call 1202 (reading 1201), and the
		// portal is discarded instead of incremented.
		if (entity.getPersistentData().getDoubleOr("despawn_time", 0) > 1200) {
			if (!entity.level().isClientSide()) {
				entity.discard();
			}
		} else {
			entity.getPersistentData().putDouble("despawn_time", (entity.getPersistentData().getDoubleOr("despawn_time", 0) + 1));
		}
	}

	/**
	 * Reads the portal's own tickCount, so destination particles keep the same 8-tick cadence as
	 * those at the portal.
	 */
	private static void worldSwitch23(LevelAccessor world, Entity entity) {
		if (entity.tickCount % 8 == 1) {
			ExtraProceduresSupport.spawnParticles(world, (SimpleParticleType) LanvirelModParticleTypes.SINK_PORTAL.get(), entity.getPersistentData().getDoubleOr("overworld_spawn_x", 0),
					entity.getPersistentData().getDoubleOr("overworld_spawn_y", 0), entity.getPersistentData().getDoubleOr("overworld_spawn_z", 0), 0, 0, 0,
					0, 2, true);
		}
		ExtraProceduresSupport.spawnParticles(world, (SimpleParticleType) LanvirelModParticleTypes.HEAVY_SMOKE.get(), entity.getPersistentData().getDoubleOr("overworld_spawn_x", 0),
				entity.getPersistentData().getDoubleOr("overworld_spawn_y", 0), entity.getPersistentData().getDoubleOr("overworld_spawn_z", 0), 0, 0, 0, 0, 2,
				true);
	}
}

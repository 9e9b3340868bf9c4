/*
 * Steers a flying projectile, the immediate source entity, on each tick toward a living entity
 * flagged tormentor_target whose tormentor_respite is at most 400. The target's UUID is kept in
 * the projectile's persistent data under uuid_store and looked up again each tick; the projectile
 * is removed when no target resolves. The velocity is set to the unit vector toward the target,
 * using the world-level attackcycle variable as scratch space for the distance. With
 * reverse_mirror_attack set, the projectile turns instead toward the entity argument at a higher
 * speed. Each call also queues a delayed removal, switches off gravity and emits smoke.
 */
package net.lanvirel.procedures;

import java.util.UUID;

import net.lanvirel.LanvirelMod;
import net.lanvirel.extras.ExtraProceduresSupport;
import net.lanvirel.init.LanvirelModParticleTypes;
import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;

public class TormentVoidSpearWhileProjectileFlyingTickProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity, Entity immediatesourceentity) {
		if (entity == null || immediatesourceentity == null)
			return;
		Entity homing_entity = null;
		// Pick a new tormentor target when the stored one can no longer be found
		if ((world instanceof ServerLevel _level ? getEntityFromUUID(_level, immediatesourceentity.getPersistentData().getStringOr("uuid_store", "")) : null) == null) {
			// The first match in the 1000-block cube wins; the break stops any later candidate
			// from overwriting it.
			for (Entity entityiterator : ExtraProceduresSupport.entitiesOfClassInCube(world, LivingEntity.class, x, y, z, 1000)) {
				if (entityiterator.getPersistentData().getBooleanOr("tormentor_target", false)
						&& (entityiterator.getData(LanvirelModVariables.PLAYER_VARIABLES)).tormentor_respite <= 400) {
					immediatesourceentity.getPersistentData().putString("uuid_store", entityiterator.getStringUUID());
					break;
				}
			}
		}
		// Resolving again picks up a UUID stored just above. On a non-server level this is null,
		// which leads to the discard branch.
		homing_entity = (world instanceof ServerLevel _level ? getEntityFromUUID(_level, immediatesourceentity.getPersistentData().getStringOr("uuid_store", "")) : null);
		// The call count is kept on the projectile itself, so it persists with the entity.
		immediatesourceentity.getPersistentData().putDouble("times", immediatesourceentity.getPersistentData().getDoubleOr("times", (0)) + 1);
		if (homing_entity == null) {
			// The discard only happens server-side, which leaves client copies to the server's
			// removal.
			if (!immediatesourceentity.level().isClientSide())
				immediatesourceentity.discard();
		} else {
			// attackcycle is one world-wide value shared by every projectile, and it is
			// overwritten here with this projectile's distance to the target.
			LanvirelModVariables.MapVariables.get(world).attackcycle = Math.sqrt((immediatesourceentity.getX() - homing_entity.getX()) * (immediatesourceentity.getX() - homing_entity.getX())
					+ (immediatesourceentity.getY() - homing_entity.getY()) * (immediatesourceentity.getY() - homing_entity.getY())
					+ (immediatesourceentity.getZ() - homing_entity.getZ()) * (immediatesourceentity.getZ() - homing_entity.getZ()));
			LanvirelModVariables.MapVariables.get(world).markSyncDirty();
			// Dividing the offset by the distance gives speed 1. For example, an offset of (3, 4,
			// 0) is distance 5 and gives a velocity of (0.6, 0.8, 0).
			immediatesourceentity.setDeltaMovement(new Vec3((homing_entity.getX() - immediatesourceentity.getX()) / LanvirelModVariables.MapVariables.get(world).attackcycle,
					(homing_entity.getY() - immediatesourceentity.getY()) / LanvirelModVariables.MapVariables.get(world).attackcycle,
					(homing_entity.getZ() - immediatesourceentity.getZ()) / LanvirelModVariables.MapVariables.get(world).attackcycle));
		}
		if (immediatesourceentity.getPersistentData().getBooleanOr("reverse_mirror_attack", false)) {
			// The redirect applies only when the entity differs from the one recorded under
			// uuid_compare_source.
			if (!(entity.getStringUUID()).equals(immediatesourceentity.getPersistentData().getStringOr("uuid_compare_source", ""))) {
				immediatesourceentity.getPersistentData().putBoolean("limit_homing_time", true);
				LanvirelModVariables.MapVariables.get(world).attackcycle = Math.sqrt((immediatesourceentity.getX() - entity.getX()) * (immediatesourceentity.getX() - entity.getX())
						+ (immediatesourceentity.getY() - entity.getY()) * (immediatesourceentity.getY() - entity.getY())
						+ (immediatesourceentity.getZ() - entity.getZ()) * (immediatesourceentity.getZ() - entity.getZ()));
				LanvirelModVariables.MapVariables.get(world).markSyncDirty();
				// This guard skips the redirect when the projectile sits exactly on the entity,
				// avoiding a division by zero.
				if (LanvirelModVariables.MapVariables.get(world).attackcycle != 0) {
					immediatesourceentity.getPersistentData().putDouble("limit_homing_x",
							(entity.getX() - immediatesourceentity.getX()) / LanvirelModVariables.MapVariables.get(world).attackcycle * 2);
					immediatesourceentity.getPersistentData().putDouble("limit_homing_y",
							(entity.getY() - immediatesourceentity.getY()) / LanvirelModVariables.MapVariables.get(world).attackcycle * 2);
					immediatesourceentity.getPersistentData().putDouble("limit_homing_z",
							(entity.getZ() - immediatesourceentity.getZ()) / LanvirelModVariables.MapVariables.get(world).attackcycle * 2);
					// The stored components are the unit direction times 2, doubled again here, so
					// the speed is 4. For example, an entity 5 blocks along x stores 2 and moves
					// the projectile at 4.
					immediatesourceentity.setDeltaMovement(new Vec3(immediatesourceentity.getPersistentData().getDoubleOr("limit_homing_x", (0)) * 2,
							immediatesourceentity.getPersistentData().getDoubleOr("limit_homing_y", (0)) * 2, immediatesourceentity.getPersistentData().getDoubleOr("limit_homing_z", (0)) * 2));
				}
			}
		}
		// A new removal task is queued on every call, so the earliest one, set 600 after the first
		// tick, ends the flight.
		LanvirelMod.queueServerWork(600, () -> {
			if (!immediatesourceentity.level().isClientSide())
				immediatesourceentity.discard();
		});
		// With gravity off, only the velocity set above moves the projectile.
		immediatesourceentity.setNoGravity(true);
		ExtraProceduresSupport.spawnParticles(world, (SimpleParticleType) (LanvirelModParticleTypes.HEAVY_SMOKE.get()), immediatesourceentity.getX(), immediatesourceentity.getY(),
				immediatesourceentity.getZ(), 0, 0, 0, 0.4, 1, true);
	}

	/**
	 * An invalid UUID string gives null instead of throwing. The lookup covers only the given
	 * level.
	 */
	private static Entity getEntityFromUUID(ServerLevel level, String uuid) {
		try {
			return level.getEntity(UUID.fromString(uuid));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}

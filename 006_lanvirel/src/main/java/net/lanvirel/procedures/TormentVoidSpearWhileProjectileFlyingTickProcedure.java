/*
 * Each tick, steers a spear projectile at a target chosen once. The target is the first living
 * entity found by entitiesOfClassInCube that has tormentor_target set and a tormentor_respite of
 * at most 400, and its UUID string is saved under uuid_store so later ticks look it up again. The
 * distance to the target is written into the world-wide attackcycle value and marked for sync,
 * then used to scale a direction vector. A reverse_mirror_attack flag turns the projectile back
 * toward the given entity, and every tick also queues a delayed task and spawns smoke.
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
		// No stored target yet: pick the first tormentor target that is not in respite
		if ((world instanceof ServerLevel serverLevel ? getEntityFromUUID(serverLevel, immediatesourceentity.getPersistentData().m_128461_("uuid_store")) : null) == null) {
			for (Entity entityiterator : ExtraProceduresSupport.entitiesOfClassInCube(world, LivingEntity.class, x, y, z, 1000)) {
				// Entities without the player capability fall back to a fresh PlayerVariables, so
				// their respite is read from default values.
				if (entityiterator.getPersistentData().m_128471_("tormentor_target") && (entityiterator.getCapability(LanvirelModVariables.PLAYER_VARIABLES).orElseGet(LanvirelModVariables.PlayerVariables::new))
						.tormentor_respite <= 400) {
					immediatesourceentity.getPersistentData().m_128359_("uuid_store", entityiterator.m_20149_());
					break;
				}
			}
		}
		// Looks the UUID up again, since the search above may just have stored one. It stays null
		// if nothing matched or the stored string is not a valid UUID.
		homing_entity = world instanceof ServerLevel serverLevel ? getEntityFromUUID(serverLevel, immediatesourceentity.getPersistentData().m_128461_("uuid_store")) : null;
		// Counts calls by adding one to times on each tick.
		immediatesourceentity.getPersistentData().m_128347_("times", (immediatesourceentity.getPersistentData().m_128459_("times") + 1));
		// With no target, m_146870_ is called unless m_5776_ reports true.
		if (homing_entity == null) {
			if (!immediatesourceentity.m_9236_().m_5776_())
				immediatesourceentity.m_146870_();
		} else {
			(LanvirelModVariables.MapVariables.get(world)).attackcycle = Math.sqrt((immediatesourceentity.m_20185_() - homing_entity.m_20185_()) * (immediatesourceentity.m_20185_() - homing_entity.m_20185_())
					+ (immediatesourceentity.m_20186_() - homing_entity.m_20186_()) * (immediatesourceentity.m_20186_() - homing_entity.m_20186_())
					+ (immediatesourceentity.m_20189_() - homing_entity.m_20189_()) * (immediatesourceentity.m_20189_() - homing_entity.m_20189_()));
			(LanvirelModVariables.MapVariables.get(world)).markSyncDirty();
			// Dividing the offset by the distance gives a unit vector, so the speed stays at 1
			// whatever the range. For example, an offset of (3, 0, 4) has distance 5 and gives
			// (0.6, 0, 0.8).
			immediatesourceentity.m_20256_(new Vec3((homing_entity.m_20185_() - immediatesourceentity.m_20185_()) / (LanvirelModVariables.MapVariables.get(world)).attackcycle,
					(homing_entity.m_20186_() - immediatesourceentity.m_20186_()) / (LanvirelModVariables.MapVariables.get(world)).attackcycle,
					(homing_entity.m_20189_() - immediatesourceentity.m_20189_()) / (LanvirelModVariables.MapVariables.get(world)).attackcycle));
		}
		// Applies only when the flag is set and the given entity's UUID differs from
		// uuid_compare_source. This runs after the homing step, so it overrides that vector in the
		// same tick.
		if (immediatesourceentity.getPersistentData().m_128471_("reverse_mirror_attack") && !entity.m_20149_().equals(immediatesourceentity.getPersistentData().m_128461_("uuid_compare_source"))) {
			immediatesourceentity.getPersistentData().m_128379_("limit_homing_time", true);
			(LanvirelModVariables.MapVariables.get(world)).attackcycle = Math.sqrt((immediatesourceentity.m_20185_() - entity.m_20185_()) * (immediatesourceentity.m_20185_() - entity.m_20185_())
					+ (immediatesourceentity.m_20186_() - entity.m_20186_()) * (immediatesourceentity.m_20186_() - entity.m_20186_())
					+ (immediatesourceentity.m_20189_() - entity.m_20189_()) * (immediatesourceentity.m_20189_() - entity.m_20189_()));
			(LanvirelModVariables.MapVariables.get(world)).markSyncDirty();
			// Guards the divisions below when both entities share one point.
			if ((LanvirelModVariables.MapVariables.get(world)).attackcycle != 0) {
				// Each stored component is twice the unit vector, and the value passed on below
				// doubles it again. For example, an offset of (0, 0, 5) stores limit_homing_z as 2
				// and gives a z of 4.
				immediatesourceentity.getPersistentData().m_128347_("limit_homing_x", (entity.m_20185_() - immediatesourceentity.m_20185_()) / (LanvirelModVariables.MapVariables.get(world)).attackcycle * 2);
				immediatesourceentity.getPersistentData().m_128347_("limit_homing_y", (entity.m_20186_() - immediatesourceentity.m_20186_()) / (LanvirelModVariables.MapVariables.get(world)).attackcycle * 2);
				immediatesourceentity.getPersistentData().m_128347_("limit_homing_z", (entity.m_20189_() - immediatesourceentity.m_20189_()) / (LanvirelModVariables.MapVariables.get(world)).attackcycle * 2);
				immediatesourceentity.m_20256_(new Vec3(immediatesourceentity.getPersistentData().m_128459_("limit_homing_x") * 2, immediatesourceentity.getPersistentData().m_128459_("limit_homing_y") * 2,
						immediatesourceentity.getPersistentData().m_128459_("limit_homing_z") * 2));
			}
		}
		// A new task is queued on every tick, each calling m_146870_ under the same m_5776_ check
		// once its 600 delay passes.
		LanvirelMod.queueServerWork(600, () -> {
			if (!immediatesourceentity.m_9236_().m_5776_())
				immediatesourceentity.m_146870_();
		});
		immediatesourceentity.m_20242_(true);
		ExtraProceduresSupport.spawnParticles(world, (SimpleParticleType) (LanvirelModParticleTypes.HEAVY_SMOKE.get()), immediatesourceentity.m_20185_(), immediatesourceentity.m_20186_(), immediatesourceentity.m_20189_(), 0, 0, 0, 0.4, 1, true);
	}

	/**
	 * Resolves a stored UUID string through the server level, returning null instead of throwing
	 * when the string cannot be parsed.
	 */
	private static Entity getEntityFromUUID(ServerLevel level, String uuid) {
		try {
			return level.m_8791_(UUID.fromString(uuid));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}

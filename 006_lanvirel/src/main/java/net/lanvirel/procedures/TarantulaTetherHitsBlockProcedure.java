/*
 * Reacts to a hit at point (x, y, z). It always flags the entity with "onblock". If a player is
 * near that point and the point is not far below the entity, it spawns a web harness at the entity
 * and queues two delayed tasks. Each task copies the source entity's position into the nearest
 * harness's persistent data as targetX, targetY and targetZ.
 */
package net.lanvirel.procedures;

import java.util.Comparator;

import net.lanvirel.LanvirelMod;
import net.lanvirel.entity.WebHarnessEntity;
import net.lanvirel.init.LanvirelModEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class TarantulaTetherHitsBlockProcedure {
	/**
	 * Returns before any change if either entity is null, so neither the flag nor the harness is
	 * touched.
	 */
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity, Entity immediatesourceentity) {
		if (entity == null || immediatesourceentity == null)
			return;
		// Set before the player check, so the flag is written even when no player is nearby and
		// nothing else happens.
		entity.getPersistentData().m_128379_("onblock", true);
		if (!world.m_6443_(Player.class, new AABB(Vec3.f_82478_, Vec3.f_82478_).m_82383_(new Vec3(x, y, z)).m_82400_(50), e -> true).isEmpty()) {
			// Passes unless the hit is five or more below the entity: a hit at y 64 passes for an
			// entity at y 68 (69 > 68) but not at y 70.
			if (y + 5 > entity.m_20186_()) {
				if (world instanceof ServerLevel _level) {
					// Spawning needs a ServerLevel, but the queued tasks below are still scheduled
					// on other levels.
					Entity entityToSpawn = LanvirelModEntities.WEB_HARNESS.get().m_262496_(_level, BlockPos.m_274561_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_()), MobSpawnType.MOB_SUMMONED);
					if (entityToSpawn != null) {
						entityToSpawn.m_20334_(0, 0, 0);
					}
				}
				// Point the nearby web harness at the source entity, repeated a couple of ticks later
				LanvirelMod.queueServerWork(1, () -> {
					if (!world.m_6443_(WebHarnessEntity.class, new AABB(Vec3.f_82478_, Vec3.f_82478_).m_82383_(new Vec3(entity.m_20185_(), entity.m_20186_(), entity.m_20189_())).m_82400_(10),
							e -> true).isEmpty()) {
						// Each of the three lookups repeats the search and sorts by distance to
						// the entity's current position, taken when the task runs.
						findEntityInWorldRange(world, WebHarnessEntity.class, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), 20).getPersistentData().m_128347_("targetX", immediatesourceentity.m_20185_());
						findEntityInWorldRange(world, WebHarnessEntity.class, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), 20).getPersistentData().m_128347_("targetY", immediatesourceentity.m_20186_());
						findEntityInWorldRange(world, WebHarnessEntity.class, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), 20).getPersistentData().m_128347_("targetZ", immediatesourceentity.m_20189_());
					}
				});
				// Same work as the first task, run again later.
				LanvirelMod.queueServerWork(3, () -> {
					if (!world.m_6443_(WebHarnessEntity.class, new AABB(Vec3.f_82478_, Vec3.f_82478_).m_82383_(new Vec3(entity.m_20185_(), entity.m_20186_(), entity.m_20189_())).m_82400_(10),
							e -> true).isEmpty()) {
						findEntityInWorldRange(world, WebHarnessEntity.class, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), 20).getPersistentData().m_128347_("targetX", immediatesourceentity.m_20185_());
						findEntityInWorldRange(world, WebHarnessEntity.class, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), 20).getPersistentData().m_128347_("targetY", immediatesourceentity.m_20186_());
						findEntityInWorldRange(world, WebHarnessEntity.class, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), 20).getPersistentData().m_128347_("targetZ", immediatesourceentity.m_20189_());
					}
				});
			}
		}
	}

	/**
	 * Returns the matching entity with the smallest distance to the point inside a box of the
	 * given size on each axis, or null when none is found.
	 */
	private static Entity findEntityInWorldRange(LevelAccessor world, Class<? extends Entity> clazz, double x, double y, double z, double range) {
		return world.m_6443_(clazz, AABB.m_165882_(new Vec3(x, y, z), range, range, range), e -> true).stream().sorted(Comparator.comparingDouble(e -> e.m_20275_(x, y, z))).findFirst().orElse(null);
	}
}

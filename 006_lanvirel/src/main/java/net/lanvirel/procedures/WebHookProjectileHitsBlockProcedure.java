/*
 * Handles a web hook projectile striking a block. It first flags `entity`'s persistent data with
 * "onblock". If a player is inside a 25-block box around the hit point, and the hit height plus 5
 * is above `entity`'s Y, it summons a web harness at `entity`'s block position. One and two server
 * ticks later it writes the immediate source entity's coordinates as targetX, targetY and targetZ
 * into the nearest web harness.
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

public class WebHookProjectileHitsBlockProcedure {

	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity, Entity immediatesourceentity) {
		// Both entities are needed, because the queued tasks below read them after this method
		// returns.
		if (entity == null || immediatesourceentity == null)
			return;
		// The flag is set before any test, so it stays set even when no harness is summoned.
		entity.getPersistentData().m_128379_("onblock", true);
		if (!world.m_6443_(Player.class, new AABB(Vec3.f_82478_, Vec3.f_82478_).m_82383_(new Vec3(x, y, z)).m_82400_(25), e -> true).isEmpty()
				&& (y + 5) > entity.m_20186_()) {
			// Summoning happens only on a ServerLevel, but the two delayed tasks are queued either
			// way.
			if (world instanceof ServerLevel _level) {
				Entity entityToSpawn = LanvirelModEntities.WEB_HARNESS.get().m_262496_(_level,
						BlockPos.m_274561_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_()), MobSpawnType.MOB_SUMMONED);
				if (entityToSpawn != null) {
					// Zeroing its motion keeps the harness at the spot where it was summoned.
					entityToSpawn.m_20334_(0, 0, 0);
				}
			}
			// A one-tick delay gives the harness summoned above time to appear in the entity
			// lookup. The source entity's position is read when the task runs, not when it is
			// queued.
			LanvirelMod.queueServerWork(1, () -> {
				if (!world
						.m_6443_(WebHarnessEntity.class,
								new AABB(Vec3.f_82478_, Vec3.f_82478_).m_82383_(new Vec3(entity.m_20185_(), entity.m_20186_(), entity.m_20189_())).m_82400_(10), e -> true)
						.isEmpty()) {
					// Each of the three calls searches again for the nearest harness, so a
					// different harness could get a different axis if several are close.
					findEntityInWorldRange(world, WebHarnessEntity.class, entity.m_20185_(), (entity.m_20186_()), entity.m_20189_(), 20).getPersistentData()
							.m_128347_("targetX", immediatesourceentity.m_20185_());
					findEntityInWorldRange(world, WebHarnessEntity.class, entity.m_20185_(), (entity.m_20186_()), entity.m_20189_(), 20).getPersistentData()
							.m_128347_("targetY", immediatesourceentity.m_20186_());
					findEntityInWorldRange(world, WebHarnessEntity.class, entity.m_20185_(), (entity.m_20186_()), entity.m_20189_(), 20).getPersistentData()
							.m_128347_("targetZ", immediatesourceentity.m_20189_());
				}
			});
			// The second pass overwrites the targets with the source entity's position one tick
			// later.
			LanvirelMod.queueServerWork(2, () -> {
				if (!world
						.m_6443_(WebHarnessEntity.class,
								new AABB(Vec3.f_82478_, Vec3.f_82478_).m_82383_(new Vec3(entity.m_20185_(), entity.m_20186_(), entity.m_20189_())).m_82400_(10), e -> true)
						.isEmpty()) {
					findEntityInWorldRange(world, WebHarnessEntity.class, entity.m_20185_(), (entity.m_20186_()), entity.m_20189_(), 20).getPersistentData()
							.m_128347_("targetX", immediatesourceentity.m_20185_());
					findEntityInWorldRange(world, WebHarnessEntity.class, entity.m_20185_(), (entity.m_20186_()), entity.m_20189_(), 20).getPersistentData()
							.m_128347_("targetY", immediatesourceentity.m_20186_());
					findEntityInWorldRange(world, WebHarnessEntity.class, entity.m_20185_(), (entity.m_20186_()), entity.m_20189_(), 20).getPersistentData()
							.m_128347_("targetZ", immediatesourceentity.m_20189_());
				}
			});
		}
	}

	/**
	 * Returns the entity of `clazz` closest by squared distance to (x, y, z) inside a box sized by
	 * `range`, or null when the box holds none.
	 */
	private static Entity findEntityInWorldRange(LevelAccessor world, Class<? extends Entity> clazz, double x, double y, double z, double range) {
		return world.m_6443_(clazz, AABB.m_165882_(new Vec3(x, y, z), range, range, range), e -> true).stream().sorted(Comparator.comparingDouble(e -> e.m_20275_(x, y, z)))
				.findFirst().orElse(null);
	}
}

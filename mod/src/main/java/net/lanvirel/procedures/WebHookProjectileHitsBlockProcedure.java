/*
 * When a web hook projectile hits a block, marks the entity as on a block. If a player is near, it
 * spawns a web harness at the entity's position and then points the nearest harness at the
 * projectile. The harness is spawned at, and searched for around, entity; its target coordinates
 * come from immediatesourceentity.
 */
package net.lanvirel.procedures;

import java.util.Comparator;

import net.lanvirel.LanvirelMod;
import net.lanvirel.entity.WebHarnessEntity;
import net.lanvirel.init.LanvirelModEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class WebHookProjectileHitsBlockProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity, Entity immediatesourceentity) {
		if (entity == null || immediatesourceentity == null)
			return;
		// The flag is set before any check, so it stays set even when no harness is spawned.
		entity.getPersistentData().putBoolean("onblock", true);
		// A harness is spawned only when some player is within the box around the hit point and
		// the hit y plus 5 exceeds the value read from the entity.
		if (!world.getEntitiesOfClass(Player.class, new AABB(Vec3.ZERO, Vec3.ZERO).move(new Vec3(x, y, z)).inflate(25), e -> true).isEmpty() && (y + 5) > entity.getY()) {
			if (world instanceof ServerLevel _level) {
				// The result of spawn is checked for null before its motion is changed.
				Entity entityToSpawn = LanvirelModEntities.WEB_HARNESS.get().spawn(_level, BlockPos.containing(entity.getX(), entity.getY(), entity.getZ()), EntitySpawnReason.MOB_SUMMONED);
				if (entityToSpawn != null) {
					// Initial motion is cleared so the harness stays where it appeared.
					entityToSpawn.setDeltaMovement(0, 0, 0);
				}
			}
			// The nearest harness within 10 of the entity gets the projectile's position as its
			// target.
			Runnable setTarget = () -> {
				// The search and the position reads happen when the task runs, so they see
				// entities as they are at that tick.
				WebHarnessEntity harness = world.getEntitiesOfClass(WebHarnessEntity.class, new AABB(Vec3.ZERO, Vec3.ZERO).move(entity.position()).inflate(10), e -> true).stream()
						.min(Comparator.comparingDouble(e -> e.distanceToSqr(entity.getX(), entity.getY(), entity.getZ()))).orElse(null);
				// With no harness in range, the write is skipped.
				if (harness != null) {
					harness.getPersistentData().putDouble("targetX", immediatesourceentity.getX());
					harness.getPersistentData().putDouble("targetY", immediatesourceentity.getY());
					harness.getPersistentData().putDouble("targetZ", immediatesourceentity.getZ());
				}
			};
			// The target write runs at delays 1 and 2, so a harness that cannot be found at the
			// first pass can still receive the target at the second.
			LanvirelMod.queueServerWork(1, setTarget);
			LanvirelMod.queueServerWork(2, setTarget);
		}
	}
}

/*
 * Gives players within 20 blocks of a fire opal block a short Saturation effect on a countdown.
 * Each call lowers the player's synced saturationclock by one. When the clock is already zero, the
 * block sends a shard particle, applies Saturation for 5 ticks and resets the clock to 40.
 * markSyncDirty follows every write so the per-player variable is marked for syncing.
 */
package net.lanvirel.procedures;

import java.util.Comparator;

import net.lanvirel.init.LanvirelModParticleTypes;
import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class BlockOfFireOpalUpdateTickProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z) {
		// This runs on the server only. It handles players within 20 of the block, nearest first.
		if (!world.isClientSide()) {
			Vec3 _center = new Vec3(x, y, z);
			// The search box is a cube, and non-players inside it are sorted but never handled.
			for (Entity entityiterator : world.getEntitiesOfClass(Entity.class, new AABB(_center, _center).inflate(20.0), e -> true).stream()
					.sorted(Comparator.comparingDouble(_entcnd -> _entcnd.distanceToSqr(_center))).toList()) {
				if (entityiterator instanceof Player) {
					// Every block in range counts down the same per-player counter by one per
					// call, so two blocks drain it twice as fast.
					if (entityiterator.getData(LanvirelModVariables.PLAYER_VARIABLES).saturationclock > 0) {
						// The variables are fetched again for the write; the test above only read
						// them.
						LanvirelModVariables.PlayerVariables _vars = entityiterator.getData(LanvirelModVariables.PLAYER_VARIABLES);
						_vars.saturationclock = _vars.saturationclock - 1;
						_vars.markSyncDirty();
					} else {
						// At zero, the block emits particles, gives a 5-tick effect and resets the
						// counter to 40. With one block this repeats once every 41 calls.
						if (world instanceof ServerLevel _level)
							_level.sendParticles(LanvirelModParticleTypes.FIRE_OPAL_SHARDS.get(), x, y, z, 1, 0.3, 0.3, 0.3, 0.1);
						if (entityiterator instanceof LivingEntity _entity && !_entity.level().isClientSide())
							_entity.addEffect(new MobEffectInstance(MobEffects.SATURATION, 5, 0, false, false));
						LanvirelModVariables.PlayerVariables _vars = entityiterator.getData(LanvirelModVariables.PLAYER_VARIABLES);
						_vars.saturationclock = 40;
						_vars.markSyncDirty();
					}
				}
			}
		}
	}
}

/*
 * Runs the blood power ability. If the power is unlocked and the cooldown is zero or less, it sets
 * the cooldown to 1000 and puffs red smoke at the given point now and again in work queued for 20
 * ticks later. It then spawns five SwarmSummonEntity there with random velocities. Any player with
 * the power unlocked has their open container closed, and a locked or cooling-down use only sends
 * a server player a message.
 */
package net.lanvirel.procedures;

import net.lanvirel.LanvirelMod;
import net.lanvirel.entity.SwarmSummonEntity;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.init.LanvirelModParticleTypes;
import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

public class SwarmPowerProcedure {

	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		if ((entity.getData(LanvirelModVariables.PLAYER_VARIABLES)).blood_power_unlocked == true) {
			// Any positive cooldown blocks use, and nothing in this method counts it down.
			if ((entity.getData(LanvirelModVariables.PLAYER_VARIABLES)).blood_power_cooldown > 0) {
				if (entity instanceof ServerPlayer _player)
					_player.sendSystemMessage(Component.literal("\u00a7cCannot use ability, it is still cooling down"), true);
			} else {
				{
					// Cooldown is set before anything spawns. 1000 is above the 790 top threshold
					// in SwarmCooldownTextProcedure.
					LanvirelModVariables.PlayerVariables _vars = entity.getData(LanvirelModVariables.PLAYER_VARIABLES);
					_vars.blood_power_cooldown = 1000;
					_vars.markSyncDirty();
				}
				if (world instanceof ServerLevel _level)
					_level.sendParticles((SimpleParticleType) (LanvirelModParticleTypes.HEAVY_RED_SMOKE.get()), x, y, z, 10, 0.4, 0.4, 0.4, 0.1);
				// The lambda captures world and the coordinates, so the second puff appears at the
				// original point even if the entity has moved.
				LanvirelMod.queueServerWork(20, () -> {
					if (world instanceof ServerLevel _level)
						_level.sendParticles((SimpleParticleType) (LanvirelModParticleTypes.HEAVY_RED_SMOKE.get()), x, y, z, 10, 0.4, 0.4, 0.4, 0.1);
				});
				// On a level that is not a ServerLevel, nothing spawns, but the cooldown above has
				// already been set.
				for (int index0 = 0; index0 < 5; index0++) {
					if (world instanceof ServerLevel _level) {
						Entity entityToSpawn = new SwarmSummonEntity(LanvirelModEntities.SWARM_SUMMON.get(), _level);
						entityToSpawn.snapTo(x, y, z, 0, 0);
						// Each velocity component comes from its own RandomSource, in the range
						// -0.5 up to but not including 0.5.
						entityToSpawn.setDeltaMovement(Mth.nextDouble(RandomSource.create(), -0.5, 0.5), Mth.nextDouble(RandomSource.create(), -0.5, 0.5), Mth.nextDouble(RandomSource.create(), -0.5, 0.5));
						// finalizeSpawn runs before addFreshEntity, so a Mob is set up before it
						// joins the level. Entities that are not a Mob skip it.
						if (entityToSpawn instanceof Mob _mobToSpawn)
							_mobToSpawn.finalizeSpawn(_level, _level.getCurrentDifficultyAt(entityToSpawn.blockPosition()), EntitySpawnReason.MOB_SUMMONED, null);
						_level.addFreshEntity(entityToSpawn);
					}
				}
			}
			// This runs on every unlocked use, whether or not the ability fired.
			if (entity instanceof Player _higherPlayer8)
				_higherPlayer8.closeContainer();
		} else {
			if (entity instanceof ServerPlayer _player)
				_player.sendSystemMessage(Component.literal("\u00a7cCannot use ability - unlocks from bloodthirsty swarm item"), true);
		}
	}

}

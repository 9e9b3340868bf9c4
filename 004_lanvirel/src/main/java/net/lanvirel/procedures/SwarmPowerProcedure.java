package net.lanvirel.procedures;

import net.lanvirel.LanvirelMod;
import net.lanvirel.entity.SwarmSummonEntity;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.init.LanvirelModParticleTypes;
import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

public class SwarmPowerProcedure {

	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// Each check reads the capability again. A missing one reads as a new PlayerVariables
		// instance.
		if (((entity.getCapability(LanvirelModVariables.PLAYER_VARIABLES, null).orElse(new LanvirelModVariables.PlayerVariables())).blood_power_unlocked == true)) {
			// Any positive cooldown refuses use.
			if (((entity.getCapability(LanvirelModVariables.PLAYER_VARIABLES, null).orElse(new LanvirelModVariables.PlayerVariables())).blood_power_cooldown > 0)) {
				if (entity instanceof Player _player && !_player.f_19853_.m_5776_())
					_player.m_5661_(Component.m_237113_("\u00a7cCannot use ability, it is still cooling down"), true);
			} else {
				{
					// Cooldown is set before anything spawns. 1000 is above the 790 top threshold
					// in SwarmCooldownTextProcedure. Without the capability no cooldown is stored,
					// yet the spawns below still run.
					LanvirelModVariables.PlayerVariables _vars = entity.getCapability(LanvirelModVariables.PLAYER_VARIABLES).orElse(null);
					if (_vars != null) {
						_vars.blood_power_cooldown = 1000;
						_vars.markSyncDirty();
					}
				}
				if (world instanceof ServerLevel _level)
					_level.m_8767_(LanvirelModParticleTypes.HEAVY_RED_SMOKE.get(), x, y, z, 10, 0.4, 0.4, 0.4, 0.1);
				// Second burst at the same spot 20 ticks later. The lambda captures x, y and z
				// only, not the entity.
				LanvirelMod.queueServerWork(20, () -> {
					if (world instanceof ServerLevel _level)
						_level.m_8767_(LanvirelModParticleTypes.HEAVY_RED_SMOKE.get(), x, y, z, 10, 0.4, 0.4, 0.4, 0.1);
				});
				// Five summons at the activation point, each given its own three random values in
				// -0.5..0.5.
				for (int index0 = 0; index0 < 5; index0++) {
					if (world instanceof ServerLevel _level) {
						Entity entityToSpawn = new SwarmSummonEntity(LanvirelModEntities.SWARM_SUMMON.get(), _level);
						entityToSpawn.m_7678_(x, y, z, 0, 0);
						entityToSpawn.m_20334_(Mth.m_216263_(RandomSource.m_216327_(), -0.5, 0.5), Mth.m_216263_(RandomSource.m_216327_(), -0.5, 0.5), Mth.m_216263_(RandomSource.m_216327_(), -0.5, 0.5));
						if (entityToSpawn instanceof Mob _mobToSpawn)
							_mobToSpawn.m_6518_(_level, _level.m_6436_(entityToSpawn.m_20183_()), MobSpawnType.MOB_SUMMONED, null, null);
						_level.m_7967_(entityToSpawn);
					}
				}
			}
			// Runs after both the refusal and the activation, but not when the ability is locked.
			if (entity instanceof Player _higherPlayer8)
				_higherPlayer8.m_6915_();
		} else {
			if (entity instanceof Player _player && !_player.f_19853_.m_5776_())
				_player.m_5661_(Component.m_237113_("\u00a7cCannot use ability - unlocks from bloodthirsty swarm item"), true);
		}
	}

}

/*
 * Applies a burning effect on each tick. It counts ticks in the entity's persistent data, keeps
 * the fire lit and, for players, pins time_in_portal. Past 30 counted ticks it strikes on a
 * cooldown held in tormentburn, sending one death-smoke particle and dealing mob-attack damage.
 * Both keys persist between calls, so the count and cooldown carry across ticks.
 */
package net.lanvirel.procedures;

import net.lanvirel.init.LanvirelModParticleTypes;
import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

public class TormentorBurningOnEffectActiveTickProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// Counts every tick of the effect. Hits start once the count passes 30.
		entity.getPersistentData().putDouble("tormentburntime", entity.getPersistentData().getDoubleOr("tormentburntime", (0)) + 1);
		if (entity instanceof Player) {
			{
				LanvirelModVariables.PlayerVariables _vars = entity.getData(LanvirelModVariables.PLAYER_VARIABLES);
				// Players have time_in_portal reset to 5 on each tick.
				_vars.time_in_portal = 5;
				_vars.markSyncDirty();
			}
		}
		// Relit each tick so the fire never lapses while the effect lasts.
		entity.igniteForSeconds(1);
		if (entity.getPersistentData().getDoubleOr("tormentburntime", (0)) > 30) {
			// The cooldown of 10 means a hit every 11 ticks.
			if (entity.getPersistentData().getDoubleOr("tormentburn", (0)) > 0) {
				entity.getPersistentData().putDouble("tormentburn", entity.getPersistentData().getDoubleOr("tormentburn", (0)) - 1);
			} else {
				if (world instanceof ServerLevel _level)
					_level.sendParticles((SimpleParticleType) (LanvirelModParticleTypes.DEATH_SMOKE.get()), x, y, z, 1, 0.5, 0.5, 0.5, 0.5);
				// Armour-scaled damage, but never less than a tenth of max health
				if (400 / (((entity instanceof LivingEntity _livEnt ? _livEnt.getArmorValue() : 0) + 4) / 4) > (entity instanceof LivingEntity _livingEntity9
						? _livingEntity9.getMaxHealth()
						: -1) / 10f) {
					// This is the same value as the test above, in integer division. Armour 0 to 3
					// gives 400 / 1 = 400, and armour 20 gives 400 / (24 / 4) = 66.
					if (entity.level() instanceof ServerLevel _level)
						entity.hurtServer(_level,
								new DamageSource(world.registryAccess().lookup(Registries.DAMAGE_TYPE).map(r -> r.getOrThrow(DamageTypes.MOB_ATTACK)).orElseThrow()),
								Math.min(400 / (((entity instanceof LivingEntity _livEnt ? _livEnt.getArmorValue() : 0) + 4) / 4), Integer.MAX_VALUE));
				} else {
					// Reached only when a tenth of max health is at least that value, for example
					// max health of 660 or more with 20 armour.
					if (entity.level() instanceof ServerLevel _level)
						entity.hurtServer(_level,
								new DamageSource(world.registryAccess().lookup(Registries.DAMAGE_TYPE).map(r -> r.getOrThrow(DamageTypes.MOB_ATTACK)).orElseThrow()),
								((entity instanceof LivingEntity _livingEntity17 ? _livingEntity17.getMaxHealth() : -1) / 10f));
				}
				// Set only after a hit, so with no stored cooldown the first hit falls on the 31st
				// counted tick.
				entity.getPersistentData().putDouble("tormentburn", 10);
			}
		}
	}
}

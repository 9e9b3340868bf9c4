/*
 * Applies a bar projectile hit by lowering an entity's health by a tenth of its max health,
 * rounded to a whole number. TORMENTOREntity keeps the lowered value in the world's shared map
 * variables under tormentor_health, while other living entities have it set directly. A result of
 * zero or below instead pins the value at 1 and follows up with 100 generic damage.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.TORMENTOREntity;
import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

public class BarProjectileHitsLivingEntityProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		// A null target exits before any map variable or health is touched.
		if (entity == null)
			return;
		if (entity instanceof TORMENTOREntity) {
			// Division binds first: health minus max health / 10, rounded. E.g. 30 and 100 give
			// 20. Zero or below takes the else branch.
			if ((Math.round((entity instanceof LivingEntity _livEnt ? _livEnt.getHealth() : -1) - (entity instanceof LivingEntity _livEnt ? _livEnt.getMaxHealth() : -1) / 10)) > 0) {
				// For TORMENTOREntity only the map variable is written and synced; setHealth is
				// not called here.
				LanvirelModVariables.MapVariables.get(world).tormentor_health = (Math.round((entity instanceof LivingEntity _livEnt ? _livEnt.getHealth() : -1) - (entity instanceof LivingEntity _livEnt ? _livEnt.getMaxHealth() : -1) / 10));
				LanvirelModVariables.MapVariables.get(world).markSyncDirty();
			} else {
				LanvirelModVariables.MapVariables.get(world).tormentor_health = 1;
				LanvirelModVariables.MapVariables.get(world).markSyncDirty();
				// The value is held at 1, then 100 generic damage is dealt.
				if (world instanceof ServerLevel _level)
					entity.hurtServer(_level, new DamageSource(world.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(DamageTypes.GENERIC)), 100);
			}
		} else {
			// Same rounded formula as the TORMENTOREntity branch; e.g. health 5 and max 100 give 5
			// - 10 = -5, so the else branch runs.
			if ((Math.round((entity instanceof LivingEntity _livEnt ? _livEnt.getHealth() : -1) - (entity instanceof LivingEntity _livEnt ? _livEnt.getMaxHealth() : -1) / 10)) > 0) {
				if (entity instanceof LivingEntity _entity)
					_entity.setHealth((Math.round((entity instanceof LivingEntity _livEnt ? _livEnt.getHealth() : -1) - (entity instanceof LivingEntity _livEnt ? _livEnt.getMaxHealth() : -1) / 10)));
			} else {
				// A non-living entity reads -1 for both values, giving round(-0.9) = -1, so it
				// lands here, skips setHealth and is only hurt.
				if (entity instanceof LivingEntity _entity)
					_entity.setHealth(1);
				if (world instanceof ServerLevel _level)
					entity.hurtServer(_level, new DamageSource(world.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(DamageTypes.GENERIC)), 100);
			}
		}
	}
}

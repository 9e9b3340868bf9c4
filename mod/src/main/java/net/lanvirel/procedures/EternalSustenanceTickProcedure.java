/*
 * Each call keeps a server-side SPLINTERED_SANITY effect with a 99999 duration applied, and a
 * persistent countdown grants a 1-tick Saturation effect once every 201 calls.
 */
package net.lanvirel.procedures;

import net.lanvirel.init.LanvirelModMobEffects;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class EternalSustenanceTickProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		if (entity instanceof LivingEntity livingEntity && !livingEntity.level().isClientSide())
			livingEntity.addEffect(new MobEffectInstance(LanvirelModMobEffects.SPLINTERED_SANITY, 99999, 0, false, false));
		// Trace from 0: the first call sets 200 and applies Saturation, the next 200 calls count
		// down to 0, and the call after that applies it again. The countdown also runs on the
		// client, but effects are only added server-side.
		if (!(entity.getPersistentData().getDoubleOr("slow_saturation_repeat", 0) > 0)) {
			entity.getPersistentData().putDouble("slow_saturation_repeat", 200);
			if (entity instanceof LivingEntity livingEntity && !livingEntity.level().isClientSide())
				livingEntity.addEffect(new MobEffectInstance(MobEffects.SATURATION, 1, 0, false, false));
		} else {
			entity.getPersistentData().putDouble("slow_saturation_repeat", entity.getPersistentData().getDoubleOr("slow_saturation_repeat", 0) - 1);
		}
	}
}

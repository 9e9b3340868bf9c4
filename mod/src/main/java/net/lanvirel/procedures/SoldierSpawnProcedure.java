/*
 * At first spawn, stores the soldier's climbradius in persistent NBT and gives it 600 ticks of
 * hidden Resistance I, on the server only.
 */
package net.lanvirel.procedures;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

public class SoldierSpawnProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// 1.5 is the same value the brood and flat spiders store under this key.
		entity.getPersistentData().putDouble("climbradius", 1.5);
		// Soldiers spawn braced: the resistance they start with is what lets a hurt soldier call
		// drones.
		if (entity instanceof LivingEntity _entity && !_entity.level().isClientSide())
			_entity.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 600, 0, false, false));
	}
}

/*
 * When the entity is hurt, gives it 40 ticks of invisibility on the server. Ambient and particle
 * flags are off, so no effect particles show, and a later hit starts the 40 ticks again.
 */
package net.lanvirel.procedures;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

public class PureStalkingEntityIsHurtProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// A hurt stalker fades from sight for 2 seconds.
		if (entity instanceof LivingEntity _entity && !_entity.level().isClientSide())
			_entity.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 40, 0, false, false));
	}
}

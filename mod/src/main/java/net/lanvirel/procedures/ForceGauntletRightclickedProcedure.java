/*
 * Sets "usinggauntlet" in persistent data. On the server only, it then gives a living entity a
 * 15-tick blocking effect with no ambient or visible flag.
 */
package net.lanvirel.procedures;

import net.lanvirel.init.LanvirelModMobEffects;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class ForceGauntletRightclickedProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		entity.getPersistentData().putBoolean("usinggauntlet", true);
		// An existing blocking effect is kept, not restarted, so repeated calls do not extend it,
		// though the flag above is still set.
		if ((entity instanceof LivingEntity _livEnt ? _livEnt.hasEffect(LanvirelModMobEffects.BLOCKING_EFFECT) : false)) {
			return;
		}
		if (entity instanceof LivingEntity _entity && !_entity.level().isClientSide())
			_entity.addEffect(new MobEffectInstance(LanvirelModMobEffects.BLOCKING_EFFECT, 15, 0, false, false));
	}
}

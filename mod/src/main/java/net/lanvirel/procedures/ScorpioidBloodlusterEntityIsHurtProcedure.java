/*
 * When the bloodluster is hurt, its attacker becomes its mob target, so it turns on whoever hit
 * it.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

public class ScorpioidBloodlusterEntityIsHurtProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity, Entity sourceentity) {
		// Damage with no source entity changes nothing. A source that is not a LivingEntity is
		// also ignored, because setTarget takes a LivingEntity.
		if (entity == null || sourceentity == null)
			return;
		// Whatever hurts the bloodluster becomes its target, unless it is a creative or spectator
		// player.
		if (entity instanceof Mob _mob && sourceentity instanceof LivingEntity _target && !(sourceentity instanceof Player _player && (_player.isCreative() || _player.isSpectator())))
			_mob.setTarget(_target);
	}
}

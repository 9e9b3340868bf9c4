package net.lanvirel.procedures;

import net.lanvirel.entity.SpiderLungerEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;

/**
 * Each server tick, runs the lunger's leap cooldown and launches it at a mid-range target when
 * ready. It also copies the target into sprinting and the tame state into the synced follow flag.
 */
public class SpiderLungerOnEntityTickUpdateProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// The client returns early, so every synced write here comes from the server.
		if (world.isClientSide() || !(entity instanceof SpiderLungerEntity _lunger))
			return;
		LivingEntity target = entity instanceof Mob _mobTarget ? _mobTarget.getTarget() : null;
		// lunge_time counts down between lunges. With a target 3 to 8 blocks away and the count at
		// 0, the lunger leaps at it and waits 60 ticks before the next lunge.
		int lungeTime = _lunger.getEntityData().get(SpiderLungerEntity.DATA_lunge_time);
		if (lungeTime > 0) {
			_lunger.getEntityData().set(SpiderLungerEntity.DATA_lunge_time, lungeTime - 1);
		} else if (target != null && entity.onGround() && entity.distanceTo(target) > 3 && entity.distanceTo(target) < 8) {
			// A leap is tried only on a tick when the cooldown was already 0. After a leap sets
			// 60, the next chance comes 61 ticks later.
			Vec3 direction = target.position().subtract(entity.position()).normalize();
			// The direction is normalized before y is dropped, so a height difference shrinks the
			// horizontal push. A level target gives horizontal speed 1.2 and lift 0.5.
			entity.setDeltaMovement(new Vec3(direction.x * 1.2, 0.5, direction.z * 1.2));
			_lunger.getEntityData().set(SpiderLungerEntity.DATA_lunge_time, 60);
		}
		entity.setSprinting(target != null);
		// A tamed lunger follows its owner (LungerFollowProcedure reads the flag).
		_lunger.getEntityData().set(SpiderLungerEntity.DATA_follow, _lunger.isTame());
	}
}

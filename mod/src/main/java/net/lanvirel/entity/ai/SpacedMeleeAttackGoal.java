package net.lanvirel.entity.ai;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;

public class SpacedMeleeAttackGoal extends MeleeAttackGoal {
	private final double explicitReachSquared;
	private final boolean longMemory;

	public SpacedMeleeAttackGoal(PathfinderMob mob, double speed, boolean followEvenIfNotSeen, double reach) {
		super(mob, speed, followEvenIfNotSeen);
		this.explicitReachSquared = reach * reach;
		this.longMemory = followEvenIfNotSeen;
	}

	private double attackReachSquared(LivingEntity target) {
		if (this.explicitReachSquared > 0)
			return this.explicitReachSquared;
		double size = this.mob.getBbWidth();
		// With no explicit reach, the fallback is the mob's width squared plus the target's width,
		// unsquared.
		return size * size + target.getBbWidth();
	}

	private boolean canHoldPosition(LivingEntity target) {
		// Wait for melee cooldown, but do not let navigation close the distance.
		return target != null && target.isAlive() && this.mob.canAttack(target)
				&& this.mob.distanceToSqr(target) < this.attackReachSquared(target)
				&& this.mob.getSensing().hasLineOfSight(target);
	}

	@Override
	public boolean canContinueToUse() {
		// Without long memory, keep the goal while the target is in reach and sight.
		return super.canContinueToUse() || (!this.longMemory && this.canHoldPosition(this.mob.getTarget()));
	}

	@Override
	public void tick() {
		super.tick();
		if (this.canHoldPosition(this.mob.getTarget()))
			// Hold position once the target is within reach.
			this.mob.getNavigation().stop();
	}

	@Override
	protected boolean canPerformAttack(LivingEntity target) {
		// Attacks use the same reach as holding position.
		return this.isTimeToAttack() && this.canHoldPosition(target);
	}
}

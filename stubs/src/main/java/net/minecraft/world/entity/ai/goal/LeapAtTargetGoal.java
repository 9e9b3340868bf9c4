// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class LeapAtTargetGoal extends Goal {
	private final Mob mob;
	private final float yd;
	private LivingEntity target;

	public LeapAtTargetGoal(Mob mob, float yd) {
		this.mob = mob;
		this.yd = yd;
		this.setFlags(EnumSet.of(Goal.Flag.JUMP, Goal.Flag.MOVE));
	}

	@Override
	public boolean canUse() {
		this.target = this.mob.getTarget();
		// The game's goal also returns false while the mob carries a passenger; this stub has no
		// such check.
		if (this.target == null || !this.mob.onGround())
			return false;
		double distance = this.mob.distanceToSqr(this.target);
		return distance >= 4.0 && distance <= 16.0 && this.mob.getRandom().nextInt(reducedTickDelay(5)) == 0;
	}

	@Override
	public boolean canContinueToUse() {
		return !this.mob.onGround();
	}

	@Override
	public void start() {
		Vec3 motion = this.mob.getDeltaMovement();
		Vec3 toward = new Vec3(this.target.getX() - this.mob.getX(), 0.0, this.target.getZ() - this.mob.getZ());
		if (toward.lengthSqr() > 1.0E-7)
			toward = toward.normalize().scale(0.4).add(motion.scale(0.2));
		this.mob.setDeltaMovement(toward.x, this.yd, toward.z);
		this.mob.setOnGround(false);
	}
}

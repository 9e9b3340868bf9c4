// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.entity.ai.goal;

import java.util.Comparator;
import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Mob;

public class FollowMobGoal extends Goal {
	private final Mob mob;
	private final double speedModifier;
	private final float stopDistance;
	private final float areaSize;
	@Nullable
	private Mob followingMob;

	public FollowMobGoal(Mob mob, double speedModifier, float stopDistance, float areaSize) {
		this.mob = mob;
		this.speedModifier = speedModifier;
		this.stopDistance = stopDistance;
		this.areaSize = areaSize;
		this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
	}

	@Override
	public boolean canUse() {
		// Any visible mob but this one qualifies, its own class included; the real goal skips mobs
		// of its own class.
		this.followingMob = this.mob.level().getEntitiesOfClass(Mob.class, this.mob.getBoundingBox().inflate(this.areaSize), e -> e != this.mob && !e.isInvisible())
				.stream().min(Comparator.comparingDouble(this.mob::distanceToSqr)).orElse(null);
		return this.followingMob != null;
	}

	@Override
	public boolean canContinueToUse() {
		return this.followingMob != null && this.followingMob.isAlive() && this.mob.distanceToSqr(this.followingMob) > this.stopDistance * this.stopDistance;
	}

	@Override
	public void stop() {
		this.followingMob = null;
		this.mob.getNavigation().stop();
	}

	@Override
	public void tick() {
		if (this.followingMob != null) {
			this.mob.getLookControl().setLookAt(this.followingMob, 10.0F, this.mob.getMaxHeadXRot());
			this.mob.getNavigation().moveTo(this.followingMob, this.speedModifier);
		}
	}
}

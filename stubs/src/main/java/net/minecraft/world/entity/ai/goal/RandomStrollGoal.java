// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public class RandomStrollGoal extends Goal {
	protected final PathfinderMob mob;
	protected final double speedModifier;
	protected int interval;
	protected double wantedX;
	protected double wantedY;
	protected double wantedZ;

	public RandomStrollGoal(PathfinderMob mob, double speedModifier) {
		this(mob, speedModifier, 120);
	}

	public RandomStrollGoal(PathfinderMob mob, double speedModifier, int interval) {
		this.mob = mob;
		this.speedModifier = speedModifier;
		this.interval = interval;
		this.setFlags(EnumSet.of(Goal.Flag.MOVE));
	}

	@Override
	public boolean canUse() {
		if (this.mob.isVehicle() || this.mob.getRandom().nextInt(reducedTickDelay(this.interval)) != 0)
			return false;
		Vec3 pos = this.getPosition();
		if (pos == null)
			return false;
		this.wantedX = pos.x;
		this.wantedY = pos.y;
		this.wantedZ = pos.z;
		return true;
	}

	@Nullable
	protected Vec3 getPosition() {
		// Any point within 10 blocks on X and Z at the mob's own height, reachable or not; the
		// real goal asks DefaultRandomPos for a walkable spot.
		return new Vec3(this.mob.getX() + this.mob.getRandom().nextInt(21) - 10, this.mob.getY(), this.mob.getZ() + this.mob.getRandom().nextInt(21) - 10);
	}

	@Override
	public boolean canContinueToUse() {
		return !this.mob.getNavigation().isDone() && !this.mob.isVehicle();
	}

	@Override
	public void start() {
		this.mob.getNavigation().moveTo(this.wantedX, this.wantedY, this.wantedZ, this.speedModifier);
	}

	@Override
	public void stop() {
		this.mob.getNavigation().stop();
	}
}

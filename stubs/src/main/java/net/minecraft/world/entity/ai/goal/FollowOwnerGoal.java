// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;

public class FollowOwnerGoal extends Goal {
	private final TamableAnimal tamable;
	@Nullable
	private LivingEntity owner;
	private final double speedModifier;
	private final float startDistance;
	private final float stopDistance;

	public FollowOwnerGoal(TamableAnimal tamable, double speedModifier, float startDistance, float stopDistance) {
		this.tamable = tamable;
		this.speedModifier = speedModifier;
		this.startDistance = startDistance;
		this.stopDistance = stopDistance;
		this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
	}

	@Override
	public boolean canUse() {
		LivingEntity owner = this.tamable.getOwner();
		if (owner == null || owner.isSpectator() || this.tamable.isOrderedToSit() || this.tamable.distanceToSqr(owner) < this.startDistance * this.startDistance)
			return false;
		this.owner = owner;
		return true;
	}

	@Override
	public boolean canContinueToUse() {
		return this.owner != null && !this.tamable.isOrderedToSit() && this.tamable.distanceToSqr(this.owner) > this.stopDistance * this.stopDistance;
	}

	@Override
	public void stop() {
		this.owner = null;
		this.tamable.getNavigation().stop();
	}

	@Override
	public void tick() {
		if (this.owner != null) {
			this.tamable.getLookControl().setLookAt(this.owner, 10.0F, this.tamable.getMaxHeadXRot());
			// Only walks; the real goal teleports the pet near its owner once it is twelve or more
			// blocks away.
			this.tamable.getNavigation().moveTo(this.owner, this.speedModifier);
		}
	}
}

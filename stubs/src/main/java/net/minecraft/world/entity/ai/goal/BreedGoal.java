// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
// Two animals of the same class that are both in love walk to each other; after 60 ticks together the child from
// getBreedOffspring is added to the level as a baby and both stop being in love.
package net.minecraft.world.entity.ai.goal;

import java.util.Comparator;
import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.animal.Animal;

public class BreedGoal extends Goal {
	protected final Animal animal;
	private final double speedModifier;
	@Nullable
	protected Animal partner;
	private int loveTime;

	public BreedGoal(Animal animal, double speedModifier) {
		this.animal = animal;
		this.speedModifier = speedModifier;
		this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
	}

	@Override
	public boolean canUse() {
		if (!this.animal.isInLove())
			return false;
		this.partner = this.animal.level().getEntitiesOfClass(this.animal.getClass(), this.animal.getBoundingBox().inflate(8.0), other -> other != this.animal && this.animal.canMate(other))
				.stream().min(Comparator.comparingDouble(this.animal::distanceToSqr)).orElse(null);
		return this.partner != null;
	}

	@Override
	public boolean canContinueToUse() {
		return this.partner != null && this.partner.isAlive() && this.partner.isInLove() && this.loveTime < 60;
	}

	@Override
	public void stop() {
		this.partner = null;
		this.loveTime = 0;
	}

	@Override
	public void tick() {
		this.animal.getLookControl().setLookAt(this.partner, 10.0F, this.animal.getMaxHeadXRot());
		this.animal.getNavigation().moveTo(this.partner, this.speedModifier);
		this.loveTime++;
		if (this.loveTime >= this.adjustedTickDelay(60) && this.animal.distanceToSqr(this.partner) < 9.0)
			this.breed();
	}

	protected void breed() {
		if (!(this.animal.level() instanceof ServerLevel level))
			return;
		// No experience orbs or breeding stats here; the real goal breeds through
		// spawnChildFromBreeding, which also grants those.
		AgeableMob child = this.animal.getBreedOffspring(level, this.partner);
		this.animal.resetLove();
		this.partner.resetLove();
		if (child != null) {
			child.setAge(-24000);
			child.snapTo(this.animal.getX(), this.animal.getY(), this.animal.getZ(), 0.0F, 0.0F);
			level.addFreshEntity(child);
		}
	}
}

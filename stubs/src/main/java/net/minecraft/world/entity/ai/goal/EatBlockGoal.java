// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.Mob;

public class EatBlockGoal extends Goal {
	private final Mob mob;
	private int eatAnimationTick;

	public EatBlockGoal(Mob mob) {
		this.mob = mob;
		this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP));
	}

	@Override
	public boolean canUse() {
		return this.mob.getRandom().nextInt(this.mob.isBaby() ? 50 : 1000) == 0 && !this.mob.level().getBlockState(this.mob.blockPosition().below()).isAir();
	}

	@Override
	public void start() {
		this.eatAnimationTick = this.adjustedTickDelay(40);
		this.mob.getNavigation().stop();
	}

	@Override
	public boolean canContinueToUse() {
		return this.eatAnimationTick > 0;
	}

	@Override
	public void tick() {
		// Only counts down; the real goal eats grass when the count ends.
		this.eatAnimationTick = Math.max(0, this.eatAnimationTick - 1);
	}
}

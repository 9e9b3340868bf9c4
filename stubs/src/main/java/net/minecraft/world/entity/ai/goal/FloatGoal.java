// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.Mob;

public class FloatGoal extends Goal {
	private final Mob mob;

	public FloatGoal(Mob mob) {
		this.mob = mob;
		this.setFlags(EnumSet.of(Goal.Flag.JUMP));
	}

	@Override
	public boolean canUse() {
		return this.mob.isInWater() || this.mob.isInLava();
	}

	@Override
	public boolean requiresUpdateEveryTick() {
		return true;
	}

	@Override
	public void tick() {
		// Lifts directly; the real goal jumps through the jump control.
		if (this.mob.getRandom().nextFloat() < 0.8F)
			this.mob.setDeltaMovement(this.mob.getDeltaMovement().add(0.0, 0.04, 0.0));
	}
}

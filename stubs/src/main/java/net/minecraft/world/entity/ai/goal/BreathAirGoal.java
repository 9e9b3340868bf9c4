// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.PathfinderMob;

public class BreathAirGoal extends Goal {
	private final PathfinderMob mob;

	public BreathAirGoal(PathfinderMob mob) {
		this.mob = mob;
		this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
	}

	@Override
	public boolean canUse() {
		// The real goal checks air supply, not merely water.
		return this.mob.isInWater();
	}

	@Override
	public void tick() {
		this.mob.setDeltaMovement(this.mob.getDeltaMovement().add(0.0, 0.05, 0.0));
	}
}

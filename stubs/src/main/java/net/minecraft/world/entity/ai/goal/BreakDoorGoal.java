// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.entity.ai.goal;

import java.util.function.Predicate;

import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Mob;

public class BreakDoorGoal extends Goal {
	private final Mob mob;
	private final Predicate<Difficulty> validDifficulties;

	public BreakDoorGoal(Mob mob, Predicate<Difficulty> validDifficulties) {
		this.mob = mob;
		this.validDifficulties = validDifficulties;
	}

	@Override
	public boolean canUse() {
		return this.mob.horizontalCollision && this.validDifficulties.test(this.mob.level().getDifficulty());
	}

	@Override
	public boolean canContinueToUse() {
		// Breaks no door; the real goal breaks it over several ticks.
		return false;
	}
}

// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
// Keeps its (priority, goal) list. Each tick: running goals that can no longer continue stop; then, by priority, a goal
// that can be used starts when no running goal of higher or equal priority holds one of its flags (lower ones are
// stopped); then the running goals tick.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public class GoalSelector {
	private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();
	private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);

	public void addGoal(int priority, Goal goal) {
		this.availableGoals.add(new WrappedGoal(priority, goal));
	}

	public void removeAllGoals(Predicate<Goal> filter) {
		this.availableGoals.stream().filter(wrapped -> filter.test(wrapped.getGoal())).forEach(WrappedGoal::stop);
		this.availableGoals.removeIf(wrapped -> filter.test(wrapped.getGoal()));
	}

	public Set<WrappedGoal> getAvailableGoals() {
		return this.availableGoals;
	}

	public void tick() {
		for (WrappedGoal wrapped : this.availableGoals) {
			if (wrapped.isRunning() && !wrapped.canContinueToUse()) {
				wrapped.stop();
				this.lockedFlags.values().removeIf(w -> w == wrapped);
			}
		}
		List<WrappedGoal> sorted = new ArrayList<>(this.availableGoals);
		sorted.sort(Comparator.comparingInt(WrappedGoal::getPriority));
		for (WrappedGoal wrapped : sorted) {
			// Flags disabled on the selector are not checked here; the real selector skips goals
			// that need a disabled flag.
			if (wrapped.isRunning() || !this.flagsFree(wrapped) || !wrapped.canUse())
				continue;
			for (Goal.Flag flag : wrapped.getFlags()) {
				WrappedGoal holder = this.lockedFlags.get(flag);
				if (holder != null)
					holder.stop();
				this.lockedFlags.put(flag, wrapped);
			}
			wrapped.start();
		}
		for (WrappedGoal wrapped : sorted) {
			if (wrapped.isRunning())
				wrapped.tick();
		}
	}

	private boolean flagsFree(WrappedGoal goal) {
		for (Goal.Flag flag : goal.getFlags()) {
			WrappedGoal holder = this.lockedFlags.get(flag);
			if (holder != null && holder.isRunning() && !holder.canBeReplacedBy(goal))
				return false;
		}
		return true;
	}
}

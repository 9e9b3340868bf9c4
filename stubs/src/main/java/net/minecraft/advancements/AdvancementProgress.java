// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class AdvancementProgress {
	private final List<String> criteria;
	private final Set<String> done = new LinkedHashSet<>();

	public AdvancementProgress(List<String> criteria) {
		this.criteria = criteria;
	}

	public boolean isDone() {
		// All criteria are required here; Minecraft's requirements can also be either-or groups.
		return !this.criteria.isEmpty() && this.done.containsAll(this.criteria);
	}

	public boolean grantProgress(String criterion) {
		return this.criteria.contains(criterion) && this.done.add(criterion);
	}

	public Iterable<String> getRemainingCriteria() {
		List<String> left = new ArrayList<>(this.criteria);
		left.removeAll(this.done);
		return left;
	}
}

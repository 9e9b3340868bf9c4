// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.entity.ai.sensing;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class Sensing {
	private final Mob mob;
	private final Map<Integer, Boolean> seen = new HashMap<>();

	public Sensing(Mob mob) {
		this.mob = mob;
	}

	public void tick() {
		this.seen.clear();
	}

	public boolean hasLineOfSight(Entity entity) {
		return this.seen.computeIfAbsent(entity.getId(), id -> this.mob.hasLineOfSight(entity));
	}
}

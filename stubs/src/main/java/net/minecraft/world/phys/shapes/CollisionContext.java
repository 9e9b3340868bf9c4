// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public interface CollisionContext {
	static CollisionContext empty() {
		return new CollisionContext() {
		};
	}

	/**
	 * In this stub the entity is ignored and every context is the empty one, while the host builds
	 * its context from the entity.
	 */
	static CollisionContext of(Entity entity) {
		return empty();
	}
}

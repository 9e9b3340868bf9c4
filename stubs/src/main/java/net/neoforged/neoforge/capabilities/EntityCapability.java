// Stand-in for the host (NeoForge), not the real class: only the members that the mod's code calls.
package net.neoforged.neoforge.capabilities;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

/**
 * A capability of entities. The mod registers no entity provider and the stand-in host's entities have none, so no
 * entity answers.
 */
public final class EntityCapability<T, C> {
	private EntityCapability(Identifier name) {
	}

	public static <T, C> EntityCapability<T, C> create(Identifier name) {
		return new EntityCapability<>(name);
	}

	public T getCapability(Entity entity, C context) {
		return null;
	}
}

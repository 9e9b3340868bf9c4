// Stand-in for the host (NeoForge), not the real class: only the members that the mod's code calls.
package net.neoforged.neoforge.capabilities;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

/**
 * A capability of entities. The mod registers no entity provider, so only the host's own answers: the one given at
 * creation, or none.
 */
public final class EntityCapability<T, C> {
	private final ICapabilityProvider<Entity, C, T> provider;

	private EntityCapability(ICapabilityProvider<Entity, C, T> provider) {
		this.provider = provider;
	}

	public static <T, C> EntityCapability<T, C> create(Identifier name) {
		// A new capability on each call; NeoForge reuses the one already made for that name and
		// types.
		return new EntityCapability<>((entity, context) -> null);
	}

	static <T, C> EntityCapability<T, C> create(Identifier name, ICapabilityProvider<Entity, C, T> provider) {
		return new EntityCapability<>(provider);
	}

	public T getCapability(Entity entity, C context) {
		return this.provider.getCapability(entity, context);
	}
}

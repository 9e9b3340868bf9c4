// Stand-in for the host (NeoForge), not the real class: only the members that the mod's code calls.
package net.neoforged.neoforge.capabilities;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/**
 * A capability of entities: the provider registered for the entity's type builds the answer.
 */
public final class EntityCapability<T, C> {
	private final Identifier name;
	private final Map<EntityType<?>, ICapabilityProvider<Entity, C, T>> providers = new HashMap<>();

	private EntityCapability(Identifier name) {
		this.name = name;
	}

	public static <T, C> EntityCapability<T, C> create(Identifier name) {
		return new EntityCapability<>(name);
	}

	void register(EntityType<?> type, ICapabilityProvider<Entity, C, T> provider) {
		if (providers.putIfAbsent(type, provider) != null)
			throw new IllegalStateException("Duplicate provider of " + name + " for " + type);
	}

	public T getCapability(Entity entity, C context) {
		ICapabilityProvider<Entity, C, T> provider = providers.get(entity.getType());
		return provider == null ? null : provider.getCapability(entity, context);
	}
}

// Stand-in for the host (NeoForge), not the real class: only the members that the mod's code calls.
package net.neoforged.neoforge.event.entity;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacementType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/**
 * Keeps the spawn placement registered for each entity type; a later registration replaces an earlier one.
 */
public class RegisterSpawnPlacementsEvent extends Event implements IModBusEvent {
	public enum Operation {
		REPLACE
	}

	public record Placement<T extends Entity>(SpawnPlacementType placementType, Heightmap.Types heightmap, SpawnPlacements.SpawnPredicate<T> predicate) {
	}

	private final Map<EntityType<?>, Placement<?>> placements = new LinkedHashMap<>();

	public RegisterSpawnPlacementsEvent() {
	}

	public <T extends Entity> void register(EntityType<T> entityType, SpawnPlacementType placementType, Heightmap.Types heightmap, SpawnPlacements.SpawnPredicate<T> predicate, Operation operation) {
		// The operation is ignored and each call replaces the earlier placement; NeoForge also
		// offers OR and AND, which combine the predicates.
		placements.put(entityType, new Placement<>(placementType, heightmap, predicate));
	}

	public Map<EntityType<?>, Placement<?>> getPlacements() {
		return Collections.unmodifiableMap(placements);
	}
}

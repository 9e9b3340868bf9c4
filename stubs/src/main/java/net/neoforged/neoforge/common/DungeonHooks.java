// Stand-in for the host (NeoForge), not the real class: only the members that the mod's code calls.
package net.neoforged.neoforge.common;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;

/**
 * The mobs a dungeon spawner may hold, with their weights.
 */
public final class DungeonHooks {
	private static final Map<EntityType<?>, Integer> DUNGEON_MOBS = new LinkedHashMap<>();

	private DungeonHooks() {
	}

	/**
	 * Adds the weight to the mob's entry and returns the new weight.
	 */
	public static int addDungeonMob(EntityType<?> type, int rarity) {
		if (rarity <= 0)
			throw new IllegalArgumentException("Rarity must be > 0");
		return DUNGEON_MOBS.merge(type, rarity, Integer::sum);
	}
}

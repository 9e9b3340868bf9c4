// Stand-in for the host (NeoForge), not the real class: only the members that the mod's code calls.
package net.neoforged.fml.config;

import java.util.ArrayList;
import java.util.List;

/**
 * The configs that mods have registered, in registration order.
 */
public final class ModConfigs {
	private static final List<ModConfig> CONFIGS = new ArrayList<>();

	private ModConfigs() {
	}

	static void add(ModConfig config) {
		CONFIGS.add(config);
	}

	public static List<ModConfig> getModConfigs(String modId) {
		return CONFIGS.stream().filter(config -> config.getModId().equals(modId)).toList();
	}
}

// Stand-in for the host (NeoForge), not the real class: only the members that the mod's code calls.
package net.neoforged.fml.config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The configs that mods have registered, by file name in registration order; a file registered again replaces the
 * earlier one.
 */
public final class ModConfigs {
	private static final Map<String, ModConfig> CONFIGS = new LinkedHashMap<>();

	private ModConfigs() {
	}

	static void add(ModConfig config) {
		CONFIGS.put(config.getFileName(), config);
	}

	/** Loads each registered config of that type from its file in dir, as the loader does (COMMON ones at mod loading). */
	public static void loadConfigs(ModConfig.Type type, Path dir) {
		try {
			Files.createDirectories(dir);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		for (ModConfig config : CONFIGS.values())
			if (config.getType() == type)
				config.load(dir.resolve(config.getFileName()));
	}

	public static List<ModConfig> getModConfigs(String modId) {
		return CONFIGS.values().stream().filter(config -> config.getModId().equals(modId)).toList();
	}
}

// Stand-in for the host (NeoForge), not the real class: only the members that the mod's code calls.
package net.neoforged.fml.config;

import java.nio.file.Path;

import net.neoforged.fml.ModContainer;

public record ModConfig(ModConfig.Type getType, IConfigSpec getSpec, ModContainer getModContainer, String getFileName) {
	/** Registering a config enters it in {@link ModConfigs}. */
	public ModConfig {
		ModConfigs.add(this);
	}

	public String getModId() {
		return getModContainer.getModId();
	}

	/** There is no config file, so there is no path. */
	public Path getFullPath() {
		return null;
	}

	public enum Type {
		COMMON,
		SERVER
	}
}

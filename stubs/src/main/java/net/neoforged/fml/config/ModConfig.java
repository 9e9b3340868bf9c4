// Stand-in for the host (NeoForge), not the real class: only the members that the mod's code calls.
package net.neoforged.fml.config;

import net.neoforged.fml.ModContainer;

public record ModConfig(ModConfig.Type getType, IConfigSpec getSpec, ModContainer getModContainer, String getFileName) {
	public enum Type {
		COMMON,
		CLIENT,
		SERVER,
		STARTUP
	}
}

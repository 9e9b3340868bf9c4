// Stand-in for the host (NeoForge), not the real class: only the members that the mod's code calls.
package net.neoforged.fml.config;

import java.nio.file.Path;

import net.neoforged.fml.ModContainer;

public final class ModConfig {
	private final Type type;
	private final IConfigSpec spec;
	private final ModContainer container;
	private final String fileName;
	private Path fullPath;

	/** Registering a config enters it in {@link ModConfigs}. */
	public ModConfig(Type type, IConfigSpec spec, ModContainer container, String fileName) {
		this.type = type;
		this.spec = spec;
		this.container = container;
		this.fileName = fileName;
		ModConfigs.add(this);
	}

	public Type getType() {
		return type;
	}

	public IConfigSpec getSpec() {
		return spec;
	}

	public String getFileName() {
		return fileName;
	}

	public String getModId() {
		return container.getModId();
	}

	/** The file the config was loaded from; null until the loader has handled the config. */
	public Path getFullPath() {
		return fullPath;
	}

	void load(Path path) {
		fullPath = path;
		spec.load(path);
	}

	public enum Type {
		COMMON,
		SERVER
	}
}

// Stand-in for the host (NeoForge), not the real class: only the members that the mod's code calls.
package net.neoforged.fml.config;

import java.nio.file.Path;

public interface IConfigSpec {
	/** Loads the values from the config file at path, which the spec saves to from then on; the loader calls it. */
	void load(Path path);
}

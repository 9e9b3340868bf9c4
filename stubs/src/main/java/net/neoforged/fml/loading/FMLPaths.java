// Stand-in for the host (FML), not the real class: only the members that the host's config loading uses.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
	/** The config folder in the game directory, which is the working directory, as the host's launcher has it. */
	CONFIGDIR;

	public Path get() {
		return Path.of("config").toAbsolutePath();
	}
}

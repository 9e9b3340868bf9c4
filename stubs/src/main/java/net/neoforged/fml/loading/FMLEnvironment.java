// Stand-in for the host (NeoForge), not the real class: only the members that the mod's code calls.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
	/**
	 * The side this process runs as; the stand-in host runs client and server in one process, so it starts as
	 * CLIENT. The start may set it.
	 */
	public static Dist dist = Dist.CLIENT;

	private FMLEnvironment() {
	}

	public static Dist getDist() {
		return dist;
	}
}

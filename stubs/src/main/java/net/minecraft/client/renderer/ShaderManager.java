// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.client.renderer;

import java.util.Set;

import net.minecraft.resources.Identifier;

public class ShaderManager {
	// no post chain is loaded from the resources
	public PostChain getPostChain(Identifier id, Set<Identifier> allowedExternalTargets) {
		return null;
	}
}

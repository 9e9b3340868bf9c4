// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;

public class ShaderManager {
	private final Map<Identifier, PostChain> postChains = new HashMap<>();

	public void addPostChain(PostChain chain) {
		this.postChains.put(chain.id(), chain);
	}

	public PostChain getPostChain(Identifier id, Set<Identifier> allowedExternalTargets) {
		return this.postChains.get(id);
	}
}

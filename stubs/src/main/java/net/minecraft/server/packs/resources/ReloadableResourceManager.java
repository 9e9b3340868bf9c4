// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.server.packs.resources;

import java.util.Optional;

import net.minecraft.resources.Identifier;

// no resource pack is loaded and none reloads: no resource is found, and no reload listener is ever called
public class ReloadableResourceManager implements ResourceManager {
	@Override
	public Optional<Resource> getResource(Identifier location) {
		return Optional.empty();
	}

	public void registerReloadListener(ResourceManagerReloadListener listener) {
	}
}

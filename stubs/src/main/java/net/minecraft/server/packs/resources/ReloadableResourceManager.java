// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.server.packs.resources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;

public class ReloadableResourceManager implements ResourceManager {
	private final Map<Identifier, Resource> resources = new HashMap<>();
	private final List<ResourceManagerReloadListener> listeners = new ArrayList<>();

	@Override
	public Optional<Resource> getResource(Identifier location) {
		return Optional.ofNullable(this.resources.get(location));
	}

	public void putResource(Identifier location, byte[] data) {
		this.resources.put(location, new Resource(data));
	}

	public void registerReloadListener(ResourceManagerReloadListener listener) {
		this.listeners.add(listener);
	}

	public void reload() {
		for (ResourceManagerReloadListener listener : this.listeners)
			listener.onResourceManagerReload(this);
	}
}

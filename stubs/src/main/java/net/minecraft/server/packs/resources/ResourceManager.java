// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import net.minecraft.resources.Identifier;

public interface ResourceManager {
	Optional<Resource> getResource(Identifier location);

	default InputStream open(Identifier location) throws IOException {
		Optional<Resource> resource = getResource(location);
		if (resource.isEmpty())
			throw new FileNotFoundException(location.toString());
		return resource.get().open();
	}
}

// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class TextureManager {
	private final Map<Identifier, AbstractTexture> textures = new HashMap<>();

	public void register(Identifier location, AbstractTexture texture) {
		AbstractTexture old = this.textures.put(location, texture);
		if (old != null && old != texture)
			old.close();
	}

	public AbstractTexture getTexture(Identifier location) {
		return this.textures.get(location);
	}

	public void release(Identifier location) {
		AbstractTexture texture = this.textures.remove(location);
		if (texture != null)
			texture.close();
	}
}

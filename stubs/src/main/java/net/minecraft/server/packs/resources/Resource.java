// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.server.packs.resources;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class Resource {
	private final byte[] data;

	public Resource(byte[] data) {
		this.data = data;
	}

	public InputStream open() {
		return new ByteArrayInputStream(this.data);
	}
}

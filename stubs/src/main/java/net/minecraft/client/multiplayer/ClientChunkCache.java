// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ClientChunkCache {
	private final ClientLevel level;

	public ClientChunkCache(ClientLevel level) {
		this.level = level;
	}

	public LevelChunk getChunk(int x, int z, ChunkStatus status, boolean load) {
		// Status and load are ignored; the real cache answers only from chunks it holds.
		return this.level.getChunk(x, z);
	}
}

// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ServerChunkCache {
	private final ServerLevel level;

	ServerChunkCache(ServerLevel level) {
		this.level = level;
	}

	public LevelChunk getChunk(int x, int z, ChunkStatus status, boolean load) {
		// every chunk is loaded
		return this.level.getChunk(x, z);
	}
}

// Stand-in for the host (Minecraft 1.21.11), not the real class: only what the server's saving and loading use.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

public class LevelStorageSource {
	/**
	 * A world, as the host's world directory holds it: its files by path (the level data, each level's chunks, entities and
	 * saved data, the commands' storage, the players' data), each one tag, kept in memory for as long as the program runs.
	 * A server started on it reads it, and writes to it when it stops; another server can then be started on it.
	 */
	public static class LevelStorageAccess {
		private final Map<String, CompoundTag> files = new HashMap<>();

		public Optional<CompoundTag> read(String path) {
			return Optional.ofNullable(this.files.get(path)).map(CompoundTag::copy);
		}

		public void write(String path, CompoundTag tag) {
			this.files.put(path, tag.copy());
		}
	}
}

// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** A level's saved data: read through its type's codec from the level's data folder in the world, or made new. */
public class DimensionDataStorage {
	private final Map<String, SavedData> cache = new HashMap<>();
	private final Map<String, SavedDataType<?>> types = new HashMap<>();
	private final LevelStorageSource.LevelStorageAccess world;
	private final String folder;

	public DimensionDataStorage(LevelStorageSource.LevelStorageAccess world, String folder) {
		this.world = world;
		this.folder = folder;
	}

	@SuppressWarnings("unchecked")
	public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
		this.types.put(type.id(), type);
		// The type's data fix is never used here, unlike the game, which upgrades older files
		// through it.
		return (T) this.cache.computeIfAbsent(type.id(),
				id -> this.world.read(this.folder + id).flatMap(file -> file.read("data", type.codec())).orElseGet(type.constructor()));
	}

	// the data changed since it was read or last saved is written through its codec
	public void saveAndJoin() {
		this.cache.forEach((id, data) -> {
			if (data.isDirty()) {
				CompoundTag file = new CompoundTag();
				store(file, this.types.get(id), data);
				// Written at once here; the game writes on background threads and waits for them.
				this.world.write(this.folder + id, file);
				data.setDirty(false);
			}
		});
	}

	@SuppressWarnings("unchecked")
	private static <T extends SavedData> void store(CompoundTag file, SavedDataType<T> type, SavedData data) {
		file.store("data", type.codec(), (T) data);
	}
}

// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;

/** The commands' storage: a tag by id, part of the world's saved data, read as the server starts and written as it stops. */
public class CommandStorage {
	private static final String FILE = "data/command_storage";
	private final Map<Identifier, CompoundTag> storage = new HashMap<>();
	private final LevelStorageSource.LevelStorageAccess world;

	public CommandStorage(LevelStorageSource.LevelStorageAccess world) {
		this.world = world;
		world.read(FILE).ifPresent(file -> {
			for (String id : file.keySet())
				file.getCompound(id).ifPresent(tag -> this.storage.put(Identifier.parse(id), tag));
		});
	}

	public CompoundTag get(Identifier id) {
		CompoundTag tag = this.storage.get(id);
		return tag != null ? tag : new CompoundTag();
	}

	public void set(Identifier id, CompoundTag tag) {
		if (tag.isEmpty())
			this.storage.remove(id);
		else
			this.storage.put(id, tag);
	}

	public void save() {
		CompoundTag file = new CompoundTag();
		this.storage.forEach((id, tag) -> file.put(id.toString(), tag));
		this.world.write(FILE, file);
	}
}

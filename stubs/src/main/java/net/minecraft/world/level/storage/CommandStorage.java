// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;

public class CommandStorage {
	private final Map<Identifier, CompoundTag> storage = new HashMap<>();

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
}

// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;

public class ServerAdvancementManager {
	// no advancement files are loaded: the advancements are the ones added here
	private final Map<Identifier, AdvancementHolder> advancements = new HashMap<>();

	public AdvancementHolder get(Identifier id) {
		return this.advancements.get(id);
	}

	public void add(AdvancementHolder advancement) {
		this.advancements.put(advancement.id(), advancement);
	}
}

// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.server;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;

public class ServerAdvancementManager {
	// no advancement files are loaded, so no id names an advancement
	public AdvancementHolder get(Identifier id) {
		// The host returns the loaded advancement.
		return null;
	}
}

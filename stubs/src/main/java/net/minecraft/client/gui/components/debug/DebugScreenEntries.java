// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.client.gui.components.debug;

import net.minecraft.resources.Identifier;

public class DebugScreenEntries {
	public static final Identifier ENTITY_HITBOXES = Identifier.withDefaultNamespace("entity_hitboxes");

	// no debug entry is switched on here
	public boolean isCurrentlyEnabled(Identifier entry) {
		return false;
	}
}

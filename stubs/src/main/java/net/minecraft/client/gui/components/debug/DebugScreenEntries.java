// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.client.gui.components.debug;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.resources.Identifier;

public class DebugScreenEntries {
	public static final Identifier ENTITY_HITBOXES = Identifier.withDefaultNamespace("entity_hitboxes");
	private final Set<Identifier> enabled = new HashSet<>();

	public boolean isCurrentlyEnabled(Identifier entry) {
		return this.enabled.contains(entry);
	}

	public void setEnabled(Identifier entry, boolean enabled) {
		if (enabled)
			this.enabled.add(entry);
		else
			this.enabled.remove(entry);
	}
}

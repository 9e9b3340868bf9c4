// Stand-in for the host (NeoForge), not the real class: only the members that the mod's code calls.
package net.neoforged.neoforge.client.settings;

public enum KeyModifier {
	NONE;

	public boolean isActive(IKeyConflictContext conflictContext) {
		return true;
	}
}

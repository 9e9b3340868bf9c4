// Stand-in for the host (NeoForge), not the real class: only the members that the mod's code calls.
package net.neoforged.neoforge.client.settings;

public enum KeyConflictContext implements IKeyConflictContext {
	UNIVERSAL {
		@Override
		public boolean isActive() {
			return true;
		}
	}
}

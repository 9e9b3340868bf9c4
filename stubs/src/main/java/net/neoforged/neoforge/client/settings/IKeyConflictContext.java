// Stand-in for the host (NeoForge), not the real class: only the members that the mod's code calls.
package net.neoforged.neoforge.client.settings;

public interface IKeyConflictContext {
	boolean isActive();
}

// Stand-in for the host (NeoForge), not the real class: only the members that the mod's code calls.
package net.neoforged.fml.event;

/**
 * Marks the events that are posted on a mod's own event bus rather than on NeoForge.EVENT_BUS.
 */
public interface IModBusEvent {
}

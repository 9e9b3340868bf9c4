// Stand-in for the host (NeoForge), not the real class: only the members that the mod's code calls.
package net.neoforged.neoforge.attachment;

/**
 * Something that keeps attachment values (an entity); the stand-in Entity keeps its own map.
 */
public interface IAttachmentHolder {
}

package net.lanvirel.item;

/**
 * Adds no members; it only tags implementing armour types.
 */
public interface GlidingArmor {
// Marker interface for gliding armour
}

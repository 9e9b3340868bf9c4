// Stand-in for the host (Minecraft 1.21.11), not the real class: the target of the mod's UltimateDungeonMixin.
package net.minecraft.world.level.levelgen.feature;

/**
 * Empty here, while the game's class is a feature that builds the dungeon room.
 */
public class MonsterRoomFeature {
}

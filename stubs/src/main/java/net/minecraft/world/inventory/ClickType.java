// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.inventory;

// the kinds of click a player's screen sends; only the shift-click and the drop key are kept
public enum ClickType {
	QUICK_MOVE,
	THROW
}

// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.server.permissions;

public enum LevelBasedPermissionSet implements PermissionSet {
	ALL(0), MODERATOR(1), GAMEMASTER(2), ADMIN(3), OWNER(4);

	private final int level;

	LevelBasedPermissionSet(int level) {
		this.level = level;
	}

	public int level() {
		return this.level;
	}
}

// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.server.permissions;

public interface PermissionCheck {
	boolean check(PermissionSet permissions);
}

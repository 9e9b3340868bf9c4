// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.gizmos;

public record GizmoStyle(int stroke) {
	public static GizmoStyle stroke(int argb) {
		return new GizmoStyle(argb);
	}
}

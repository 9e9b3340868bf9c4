// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.gizmos;

import net.minecraft.world.phys.AABB;

public class Gizmos {
	// debug drawing: nothing is drawn
	public static void cuboid(AABB box, GizmoStyle style) {
	}
}

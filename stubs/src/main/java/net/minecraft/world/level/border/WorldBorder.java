// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.level.border;

import net.minecraft.world.phys.AABB;

public class WorldBorder {
	// centred on 0, 0
	private double size = 5.9999968E7;

	// what the /worldborder command changes; the mod's spawns and follow teleports keep inside it
	public void setSize(double size) {
		this.size = size;
	}

	public boolean isWithinBounds(AABB box) {
		double half = this.size / 2.0;
		return box.maxX > -half && box.minX < half && box.maxZ > -half && box.minZ < half;
	}
}

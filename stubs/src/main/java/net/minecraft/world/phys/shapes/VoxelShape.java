// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.world.phys.AABB;

public class VoxelShape {
	private final List<AABB> boxes;

	VoxelShape(List<AABB> boxes) {
		this.boxes = boxes;
	}

	public boolean isEmpty() {
		return this.boxes.isEmpty();
	}

	public List<AABB> toAabbs() {
		return this.boxes;
	}

	public VoxelShape move(double dx, double dy, double dz) {
		return new VoxelShape(this.boxes.stream().map(b -> b.move(dx, dy, dz)).toList());
	}
}

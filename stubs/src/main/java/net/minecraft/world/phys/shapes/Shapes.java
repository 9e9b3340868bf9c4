// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public final class Shapes {
	private static final VoxelShape EMPTY = new VoxelShape(List.of());
	private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

	public static VoxelShape empty() {
		return EMPTY;
	}

	public static VoxelShape block() {
		return BLOCK;
	}

	// how far the box can move along the axis (up to distance) before it meets one of the shapes
	public static double collide(Direction.Axis axis, AABB box, Iterable<VoxelShape> shapes, double distance) {
		for (VoxelShape shape : shapes) {
			if (Math.abs(distance) < 1.0E-7)
				return 0.0;
			for (AABB s : shape.toAabbs()) {
				boolean overlaps = switch (axis) {
					case X -> s.maxY > box.minY && s.minY < box.maxY && s.maxZ > box.minZ && s.minZ < box.maxZ;
					case Y -> s.maxX > box.minX && s.minX < box.maxX && s.maxZ > box.minZ && s.minZ < box.maxZ;
					case Z -> s.maxX > box.minX && s.minX < box.maxX && s.maxY > box.minY && s.minY < box.maxY;
				};
				if (!overlaps)
					continue;
				double boxMin = axis.choose(box.minX, box.minY, box.minZ), boxMax = axis.choose(box.maxX, box.maxY, box.maxZ);
				double sMin = axis.choose(s.minX, s.minY, s.minZ), sMax = axis.choose(s.maxX, s.maxY, s.maxZ);
				if (distance > 0 && sMin >= boxMax - 1.0E-7)
					distance = Math.min(distance, sMin - boxMax);
				else if (distance < 0 && sMax <= boxMin + 1.0E-7)
					distance = Math.max(distance, sMax - boxMin);
			}
		}
		return distance;
	}
}

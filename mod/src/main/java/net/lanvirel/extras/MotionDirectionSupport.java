/*
 * Turns a movement vector, given directly or taken from an entity's delta movement, into one named
 * component: a unit-vector axis or a yaw/pitch angle in degrees. Invalid, null or near-zero input
 * gives 0.
 */
package net.lanvirel.extras;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class MotionDirectionSupport {
	private MotionDirectionSupport() {
	}

	public static double value(Entity source, String component) {
		if (source == null)
			return 0;
		Vec3 v = source.getDeltaMovement();
		return value(v.x, v.y, v.z, component);
	}

	public static double value(double x, double y, double z, String component) {
		if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z) || component == null)
			return 0;
		double horizontal = Math.hypot(x, z), length = Math.hypot(horizontal, y);
		if (!Double.isFinite(length) || length <= 1e-6)
			return 0;
		return switch (component) {
		case "X" -> x / length;
		case "Y" -> y / length;
		case "Z" -> z / length;
		// Moving along +Z gives a yaw of 0, and moving along +X gives atan2(-1, 0) = -90.
		case "YAW" -> Math.toDegrees(Math.atan2(-x, z));
		case "PITCH" -> Math.toDegrees(Math.atan2(-y, horizontal));
		default -> 0.0;
		};
	}
}

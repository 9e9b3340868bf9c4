package net.lanvirel.client.renderer;

import net.minecraft.world.phys.Vec3;

public record GeckoRendererBoneFrame(Vec3 pivot, Vec3 right, Vec3 up, Vec3 forward) {

	/**
	 * Without followRotation the offsets are plain world axes added to the pivot, and the basis is
	 * ignored.
	 */
	public Vec3 point(double x, double y, double z, boolean followRotation) {
		return followRotation ? pivot.add(right.scale(x)).add(up.scale(y)).add(forward.scale(z)) : pivot.add(x, y, z);
	}

	/** Whether the pivot and every basis vector is finite. */
	public boolean finite() {
		return finite(pivot) && finite(right) && finite(up) && finite(forward);
	}

	private static boolean finite(Vec3 v) {
		return Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
	}

	/**
	 * The frame's pitch, roll or yaw in degrees; any component other than PITCH or ROLL gives yaw.
	 * A degenerate basis gives 0.
	 */
	public double angle(String component) {
		if (right.lengthSqr() < 1.0E-12 || up.lengthSqr() < 1.0E-12 || forward.lengthSqr() < 1.0E-12)
			return 0.0;
		Vec3 f = forward.normalize(), r = right.normalize(), u = up.normalize();
		// f.y is clamped so rounding slightly past ±1 cannot make asin return NaN.
		double pitch = -java.lang.Math.asin(java.lang.Math.max(-1.0, java.lang.Math.min(1.0, f.y)));
		// Near ±90° pitch the forward vector no longer fixes yaw, so yaw comes from the right
		// vector and roll is reported as 0.
		double yaw = java.lang.Math.abs(java.lang.Math.cos(pitch)) < 1.0E-6
				? java.lang.Math.atan2(r.z, r.x)
				: java.lang.Math.atan2(-f.x, f.z);
		double roll = java.lang.Math.abs(java.lang.Math.cos(pitch)) < 1.0E-6
				? 0.0
				: java.lang.Math.atan2(-r.y, u.y);
		return java.lang.Math.toDegrees(
				component.equals("PITCH") ? pitch : component.equals("ROLL") ? roll : yaw);
	}
}

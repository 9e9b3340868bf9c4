// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package com.mojang.math;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@FunctionalInterface
public interface Axis {
	Axis XP = angle -> new Quaternionf().rotationX(angle);
	Axis XN = angle -> new Quaternionf().rotationX(-angle);
	Axis YP = angle -> new Quaternionf().rotationY(angle);
	Axis YN = angle -> new Quaternionf().rotationY(-angle);
	Axis ZP = angle -> new Quaternionf().rotationZ(angle);
	Axis ZN = angle -> new Quaternionf().rotationZ(-angle);

	Quaternionf rotation(float radians);

	default Quaternionf rotationDegrees(float degrees) {
		return rotation(degrees * (float) (Math.PI / 180));
	}

	static Axis of(Vector3f axis) {
		return angle -> new Quaternionf().rotationAxis(angle, axis);
	}
}

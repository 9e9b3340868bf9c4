// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionfc;

public class PoseStack {
	private final Deque<Pose> poses = new ArrayDeque<>();

	public PoseStack() {
		this.poses.push(new Pose(new Matrix4f(), new Matrix3f()));
	}

	public void pushPose() {
		Pose top = this.poses.peek();
		this.poses.push(new Pose(new Matrix4f(top.pose), new Matrix3f(top.normal)));
	}

	public void popPose() {
		if (this.poses.size() <= 1)
			throw new IllegalStateException("Pose stack underflow");
		this.poses.pop();
	}

	public Pose last() {
		return this.poses.peek();
	}

	public void translate(float x, float y, float z) {
		last().pose.translate(x, y, z);
	}

	public void translate(double x, double y, double z) {
		translate((float) x, (float) y, (float) z);
	}

	public void scale(float x, float y, float z) {
		Pose top = last();
		top.pose.scale(x, y, z);
		// A uniform scale such as 2,2,2 shrinks normals to half length here; the real stack leaves
		// normals alone for equal magnitudes and only flips their signs.
		if (x != 0 && y != 0 && z != 0)
			top.normal.scale(1 / x, 1 / y, 1 / z);
	}

	public void mulPose(Quaternionfc rotation) {
		Pose top = last();
		top.pose.rotate(rotation);
		top.normal.rotate(rotation);
	}

	public static final class Pose {
		final Matrix4f pose;
		final Matrix3f normal;

		Pose(Matrix4f pose, Matrix3f normal) {
			this.pose = pose;
			this.normal = normal;
		}

		public Matrix4f pose() {
			return this.pose;
		}

		public Matrix3f normal() {
			return this.normal;
		}

		public void set(Pose other) {
			this.pose.set(other.pose);
			this.normal.set(other.normal);
		}
	}
}

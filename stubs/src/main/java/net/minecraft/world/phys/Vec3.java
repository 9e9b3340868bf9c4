// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.phys;

import net.minecraft.core.Position;
import net.minecraft.core.Vec3i;

public class Vec3 implements Position {
	public static final Vec3 ZERO = new Vec3(0.0, 0.0, 0.0);
	public final double x;
	public final double y;
	public final double z;

	public Vec3(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public static Vec3 atCenterOf(Vec3i p) {
		return new Vec3(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5);
	}

	public static Vec3 atBottomCenterOf(Vec3i p) {
		return new Vec3(p.getX() + 0.5, p.getY(), p.getZ() + 0.5);
	}

	public Vec3 add(double dx, double dy, double dz) {
		return new Vec3(this.x + dx, this.y + dy, this.z + dz);
	}

	public Vec3 add(Vec3 v) {
		return this.add(v.x, v.y, v.z);
	}

	public Vec3 subtract(Vec3 v) {
		return this.add(-v.x, -v.y, -v.z);
	}

	public Vec3 scale(double f) {
		return new Vec3(this.x * f, this.y * f, this.z * f);
	}

	public Vec3 multiply(double fx, double fy, double fz) {
		return new Vec3(this.x * fx, this.y * fy, this.z * fz);
	}

	public Vec3 multiply(Vec3 v) {
		return this.multiply(v.x, v.y, v.z);
	}

	public double lengthSqr() {
		return this.x * this.x + this.y * this.y + this.z * this.z;
	}

	public double length() {
		return Math.sqrt(this.lengthSqr());
	}

	public double horizontalDistance() {
		return Math.sqrt(this.x * this.x + this.z * this.z);
	}

	public double horizontalDistanceSqr() {
		return this.x * this.x + this.z * this.z;
	}

	public Vec3 normalize() {
		double l = this.length();
		return l < 1.0E-5 ? ZERO : new Vec3(this.x / l, this.y / l, this.z / l);
	}

	public double distanceToSqr(double px, double py, double pz) {
		double dx = px - this.x, dy = py - this.y, dz = pz - this.z;
		return dx * dx + dy * dy + dz * dz;
	}

	public double distanceToSqr(Vec3 v) {
		return this.distanceToSqr(v.x, v.y, v.z);
	}

	public double distanceTo(Vec3 v) {
		return Math.sqrt(this.distanceToSqr(v));
	}

	public Vec3 lerp(Vec3 to, double t) {
		return new Vec3(this.x + (to.x - this.x) * t, this.y + (to.y - this.y) * t, this.z + (to.z - this.z) * t);
	}

	@Override
	public double x() {
		return this.x;
	}

	@Override
	public double y() {
		return this.y;
	}

	@Override
	public double z() {
		return this.z;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Vec3 v && Double.compare(v.x, this.x) == 0 && Double.compare(v.y, this.y) == 0 && Double.compare(v.z, this.z) == 0;
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(this.x, this.y, this.z);
	}

	@Override
	public String toString() {
		return "(" + this.x + ", " + this.y + ", " + this.z + ")";
	}
}

// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.core;

public class Vec3i implements Comparable<Vec3i> {
	protected int x;
	protected int y;
	protected int z;

	public Vec3i(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public int getX() {
		return this.x;
	}

	public int getY() {
		return this.y;
	}

	public int getZ() {
		return this.z;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Vec3i v && v.getX() == this.x && v.getY() == this.y && v.getZ() == this.z;
	}

	@Override
	public int hashCode() {
		return (this.y + this.z * 31) * 31 + this.x;
	}

	@Override
	public int compareTo(Vec3i o) {
		if (this.y != o.getY())
			return this.y - o.getY();
		return this.z == o.getZ() ? this.x - o.getX() : this.z - o.getZ();
	}

	/**
	 * Prints [x, y, z], while the game's Vec3i prints its class name with x=, y= and z= fields.
	 */
	@Override
	public String toString() {
		return "[" + this.x + ", " + this.y + ", " + this.z + "]";
	}
}

// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.core;

import net.minecraft.util.Mth;

public class BlockPos extends Vec3i {
	public static final BlockPos ZERO = new BlockPos(0, 0, 0);

	public BlockPos(int x, int y, int z) {
		super(x, y, z);
	}

	public static BlockPos containing(double x, double y, double z) {
		return new BlockPos(Mth.floor(x), Mth.floor(y), Mth.floor(z));
	}

	public static BlockPos containing(Position p) {
		return containing(p.x(), p.y(), p.z());
	}

	/**
	 * On a MutableBlockPos a zero offset (and so above(0)) returns that mutable object itself in
	 * this stub, unlike Minecraft, whose MutableBlockPos always returns an immutable copy.
	 */
	public BlockPos offset(int dx, int dy, int dz) {
		return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(this.getX() + dx, this.getY() + dy, this.getZ() + dz);
	}

	public BlockPos offset(Vec3i v) {
		return this.offset(v.getX(), v.getY(), v.getZ());
	}

	public BlockPos relative(Direction d) {
		return this.offset(d.getStepX(), d.getStepY(), d.getStepZ());
	}

	public BlockPos above(int n) {
		return this.offset(0, n, 0);
	}

	public BlockPos below() {
		return this.offset(0, -1, 0);
	}

	public BlockPos north() {
		return this.offset(0, 0, -1);
	}

	public BlockPos south() {
		return this.offset(0, 0, 1);
	}

	public BlockPos west() {
		return this.offset(-1, 0, 0);
	}

	public BlockPos east() {
		return this.offset(1, 0, 0);
	}

	public BlockPos immutable() {
		return this;
	}

	public MutableBlockPos mutable() {
		return new MutableBlockPos(this.getX(), this.getY(), this.getZ());
	}

	public static class MutableBlockPos extends BlockPos {
		public MutableBlockPos() {
			this(0, 0, 0);
		}

		public MutableBlockPos(int x, int y, int z) {
			super(x, y, z);
		}

		public MutableBlockPos set(int x, int y, int z) {
			this.x = x;
			this.y = y;
			this.z = z;
			return this;
		}

		public MutableBlockPos set(double x, double y, double z) {
			return this.set(Mth.floor(x), Mth.floor(y), Mth.floor(z));
		}

		public MutableBlockPos move(Direction d) {
			return this.set(this.x + d.getStepX(), this.y + d.getStepY(), this.z + d.getStepZ());
		}

		@Override
		public BlockPos immutable() {
			return new BlockPos(this.x, this.y, this.z);
		}
	}
}

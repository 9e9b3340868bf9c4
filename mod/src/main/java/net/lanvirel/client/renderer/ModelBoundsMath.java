package net.lanvirel.client.renderer;

/**
 * Pure-math helpers for model bounds: a 4x4 transform frame, min/max bounds accumulation and
 * component selection.
 */
public final class ModelBoundsMath {
	private ModelBoundsMath() {
	}

	/** A row-major 4x4 transform, modified in place by the chained operations. */
	public static final class Frame {
		/**
		 * Row-major: row r occupies m[r*4 .. r*4+3], and column 3 holds the translation.
		 */
		final double[] m;

		public Frame() {
			// Starts as identity, so a new frame maps every point onto itself.
			this.m = new double[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
		}

		public Frame(Frame from) {
			// Clones the array, so chained edits on a child frame leave the parent's matrix
			// unchanged.
			this.m = from.m.clone();
		}

		public Frame translate(double x, double y, double z) {
			// Right-multiplies by T(x,y,z): each row's translation gains that row's linear part
			// applied to (x,y,z), so the shift happens before earlier transforms.
			for (int r = 0; r < 4; r++)
				this.m[r * 4 + 3] += this.m[r * 4] * x + this.m[r * 4 + 1] * y + this.m[r * 4 + 2] * z;
			return this;
		}

		public Frame scale(double x, double y, double z) {
			// Right-multiplies by a diagonal scale, so columns 0..2 scale; translation column 3
			// stays as it is.
			for (int r = 0; r < 4; r++) {
				this.m[r * 4] *= x;
				this.m[r * 4 + 1] *= y;
				this.m[r * 4 + 2] *= z;
			}
			return this;
		}

		private void rotate(int a, int b, double angle) {
			// Right-multiplies by a rotation in the plane of axes a and b, mixing columns a and b
			// in every row.
			double c = Math.cos(angle), s = Math.sin(angle);
			for (int r = 0; r < 4; r++) {
				double va = this.m[r * 4 + a], vb = this.m[r * 4 + b];
				this.m[r * 4 + a] = c * va + s * vb;
				this.m[r * 4 + b] = -s * va + c * vb;
			}
		}

		public Frame rotate(double rx, double ry, double rz) {
			// Right-multiplication means the X rotation, written last, reaches a point first.
			rotate(0, 1, rz); // applied in Z, Y, X order
			rotate(2, 0, ry);
			rotate(1, 2, rx);
			return this;
		}
	}

	public static final class Bounds {
		// Sanity caps against pathological or corrupt geometry: exceeding any of them marks the bounds
		// invalid and the size reads 0.
		private static final int VERTEX_LIMIT = 2_000_000;
		private static final int BONE_LIMIT = 16_384;
		private static final int DEPTH_LIMIT = 256;

		double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY, minZ = Double.POSITIVE_INFINITY;
		double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
		int vertices, bones;
		boolean invalid;

		public void point(Frame f, double x, double y, double z) {
			double[] a = f.m;
			double nx = a[0] * x + a[1] * y + a[2] * z + a[3];
			double ny = a[4] * x + a[5] * y + a[6] * z + a[7];
			double nz = a[8] * x + a[9] * y + a[10] * z + a[11];
			if (Double.isFinite(nx) && Double.isFinite(ny) && Double.isFinite(nz)) {
				// The vertex count is checked before the min/max update, so the vertex over the
				// cap is never added.
				if (++this.vertices > VERTEX_LIMIT) { this.invalid = true; return; }
				this.minX = Math.min(this.minX, nx);
				this.maxX = Math.max(this.maxX, nx);
				this.minY = Math.min(this.minY, ny);
				this.maxY = Math.max(this.maxY, ny);
				this.minZ = Math.min(this.minZ, nz);
				this.maxZ = Math.max(this.maxZ, nz);
			} else {
				// Any non-finite transformed coordinate poisons the whole result instead of being
				// skipped.
				this.invalid = true;
			}
		}

		// Returns false (and invalidates the result) when descent must stop: exceeded hierarchy caps.
		public boolean enter(int depth) {
			// Depth is checked first, so an over-deep bone is not counted against the bone cap.
			if (depth > DEPTH_LIMIT || ++this.bones > BONE_LIMIT) { this.invalid = true; return false; }
			return true;
		}

		public double[] result() {
			// With no vertices, the bounds still hold their infinite starting values, so 0 sizes
			// are returned in place of a non-finite difference.
			if (this.invalid || this.vertices == 0)
				return new double[]{0, 0, 0};
			return new double[]{this.maxX - this.minX, this.maxY - this.minY, this.maxZ - this.minZ};
		}
	}

	/**
	 * Selects a single measure from a {@code [width, height, length]} bounds array: "PRODUCT" is the volume,
	 * "GEOMETRIC" the geometric mean of the sides, and otherwise the largest side among the axes named by
	 * the letters X, Y and Z in the measure. Returns {@code 0} for an unusable measure or non-finite input.
	 */
	public static double select(double[] size, String measure) {
		if (size == null || size.length < 3 || measure == null)
			return 0;
		// 3D measures need every side finite and positive.
		if (measure.equals("PRODUCT") || measure.equals("GEOMETRIC")) {
			for (int i = 0; i < 3; i++) {
				// Any zero side gives a volume and mean of 0 before the multiply, and this also
				// keeps negative values out of cbrt.
				if (!Double.isFinite(size[i]) || size[i] <= 0)
					return 0;
			}
			// Taking each cube root before multiplying keeps large sides from overflowing; for
			// example 8, 27, 64 gives 2 * 3 * 4 = 24.
			double product = measure.equals("PRODUCT") ? size[0] * size[1] * size[2]
				: Math.cbrt(size[0]) * Math.cbrt(size[1]) * Math.cbrt(size[2]);
			return Double.isFinite(product) ? product : 0;
		}
		double v = 0;
		for (int i = 0; i < 3; i++) {
			// Letters are matched case-sensitively anywhere in the measure, so "XZ" takes
			// max(width, length). A measure with none of the letters gives 0, and negative sides
			// never go above the starting 0.
			if (measure.indexOf("XYZ".charAt(i)) >= 0)
				v = Math.max(v, size[i]);
		}
		return Double.isFinite(v) ? v : 0;
	}
}

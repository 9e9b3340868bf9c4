/*
 * Checks ModelBoundsMath. Frames chain affine transforms from parent to child. Bounds gathers
 * transformed points into an axis-aligned size. select reduces a size to a single measure, chosen
 * by name.
 */
package net.lanvirel.client.renderer;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ModelBoundsMathTest {
	@Test
	void boundsFollowTheChainedTransform() {
		ModelBoundsMath.Frame parent = new ModelBoundsMath.Frame().translate(10, 0, 0).scale(2, 2, 2);
		ModelBoundsMath.Frame child = new ModelBoundsMath.Frame(parent).rotate(0, Math.PI / 2, 0);
		ModelBoundsMath.Bounds bounds = new ModelBoundsMath.Bounds();
		assertTrue(bounds.enter(0));
		// The parent scales by 2 and sits 10 along x; the child adds a quarter turn about y. So
		// (0,0,0) lands at x 10, (1,0,0) moves 2 along z, and the parent's (0,3,0) reaches y 6,
		// giving sizes 0, 6 and 2.
		bounds.point(child, 0, 0, 0);
		bounds.point(child, 1, 0, 0);
		bounds.point(parent, 0, 3, 0);
		double[] size = bounds.result();
		assertEquals(0, size[0], 1e-9);
		assertEquals(6, size[1], 1e-9);
		assertEquals(2, size[2], 1e-9);
		// The translation is held in element 3 of the matrix array m.
		assertEquals(10, parent.m[3], 1e-9);
	}

	@Test
	void invalidGeometryAndDeepHierarchiesReadZero() {
		ModelBoundsMath.Bounds bounds = new ModelBoundsMath.Bounds();
		bounds.point(new ModelBoundsMath.Frame(), 1, 1, 1);
		// One NaN point voids the whole box: the result is all zero, even with a valid point
		// before it.
		bounds.point(new ModelBoundsMath.Frame(), Double.NaN, 0, 0);
		assertArrayEquals(new double[]{0, 0, 0}, bounds.result());
		ModelBoundsMath.Bounds deep = new ModelBoundsMath.Bounds();
		assertFalse(deep.enter(257));
		assertArrayEquals(new double[]{0, 0, 0}, new ModelBoundsMath.Bounds().result());
	}

	@Test
	void selectMeasures() {
		double[] size = {8, 27, 64};
		assertEquals(8 * 27 * 64, ModelBoundsMath.select(size, "PRODUCT"), 1e-6);
		// The geometric mean is the cube root of 13824, which is 24. XZ takes the larger of 8 and
		// 64. Names are case-sensitive, so "xz" gives 0.
		assertEquals(24, ModelBoundsMath.select(size, "GEOMETRIC"), 1e-9);
		assertEquals(64, ModelBoundsMath.select(size, "XZ"), 1e-9);
		assertEquals(27, ModelBoundsMath.select(size, "Y"), 1e-9);
		assertEquals(0, ModelBoundsMath.select(new double[]{0, 1, 1}, "PRODUCT"), 1e-9);
		assertEquals(0, ModelBoundsMath.select(size, "xz"), 1e-9);
	}
}

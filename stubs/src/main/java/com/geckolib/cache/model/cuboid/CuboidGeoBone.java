// Stand-in for the host (GeckoLib 5), not the real class: only the members that the mod's code calls.
package com.geckolib.cache.model.cuboid;

import com.geckolib.cache.model.GeoBone;

public class CuboidGeoBone extends GeoBone {
	public final GeoCube[] cubes;

	public CuboidGeoBone(String name, float pivotX, float pivotY, float pivotZ, float baseRotX, float baseRotY, float baseRotZ, GeoBone[] children, GeoCube[] cubes) {
		super(name, pivotX, pivotY, pivotZ, baseRotX, baseRotY, baseRotZ, children);
		this.cubes = cubes;
	}
}

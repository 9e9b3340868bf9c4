package net.lanvirel.procedures;

import net.minecraft.world.phys.Vec3;

/**
 * Always returns a new zero vector; it takes no input.
 */
public class SpatialRiftPortalParticleOrientationProcedure {
	public static Vec3 execute() {
		return new Vec3(0, 0, 0);
	}
}

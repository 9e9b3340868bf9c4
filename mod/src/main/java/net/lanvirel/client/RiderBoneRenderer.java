package net.lanvirel.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Implemented by renderers that can compute the ride-attachment pivot for a named bone at a
 * given frame.
 */
public interface RiderBoneRenderer {
	/**
	 * Ride-attachment pivot for {@code boneName}. Returns {@code null} when the renderer can't
	 * sample it this frame.
	 */
	Vec3 ultimateSampleSeat(Entity mount, float partialTicks, String boneName);
}

// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.util;

import java.util.UUID;

public class Mth {
	public static final float PI = (float) Math.PI;

	public static int floor(float v) {
		return (int) Math.floor(v);
	}

	public static int floor(double v) {
		return (int) Math.floor(v);
	}

	public static int clamp(int v, int min, int max) {
		return Math.min(Math.max(v, min), max);
	}

	public static float clamp(float v, float min, float max) {
		return v < min ? min : Math.min(v, max);
	}

	public static double clamp(double v, double min, double max) {
		return v < min ? min : Math.min(v, max);
	}

	public static float lerp(float t, float a, float b) {
		return a + t * (b - a);
	}

	public static double lerp(double t, double a, double b) {
		return a + t * (b - a);
	}

	public static float wrapDegrees(float deg) {
		float r = deg % 360.0F;
		if (r >= 180.0F)
			r -= 360.0F;
		if (r < -180.0F)
			r += 360.0F;
		return r;
	}

	public static int nextInt(RandomSource random, int min, int max) {
		return min >= max ? min : random.nextInt(max - min + 1) + min;
	}

	public static double nextDouble(RandomSource random, double min, double max) {
		return min >= max ? min : random.nextDouble() * (max - min) + min;
	}

	public static UUID createInsecureUUID(RandomSource random) {
		// a version-4 UUID from the given random
		long hi = random.nextLong() & ~0xF000L | 0x4000L;
		long lo = random.nextLong() & 0x3FFFFFFFFFFFFFFFL | Long.MIN_VALUE;
		return new UUID(hi, lo);
	}
}

// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
	static RandomSource create() {
		return new Simple(new Random());
	}

	static RandomSource create(long seed) {
		return new Simple(new Random(seed));
	}

	int nextInt(int bound);

	long nextLong();

	float nextFloat();

	double nextDouble();

	final class Simple implements RandomSource {
		private final Random random;

		Simple(Random random) {
			this.random = random;
		}

		public int nextInt(int bound) {
			return this.random.nextInt(bound);
		}

		public long nextLong() {
			return this.random.nextLong();
		}

		public float nextFloat() {
			return this.random.nextFloat();
		}

		public double nextDouble() {
			return this.random.nextDouble();
		}
	}
}

// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.client;

public interface DeltaTracker {
	float getGameTimeDeltaPartialTick(boolean runsNormally);

	final class Timer implements DeltaTracker {
		/**
		 * Never advanced here, while Minecraft's timer derives it from elapsed real time each
		 * frame.
		 */
		public float partialTick;

		@Override
		public float getGameTimeDeltaPartialTick(boolean runsNormally) {
			return runsNormally ? this.partialTick : 1;
		}
	}
}

// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package com.mojang.blaze3d.platform;

public final class InputConstants {
	public static final Key UNKNOWN = new Key(-1);

	private InputConstants() {
	}

	public record Key(int getValue) {
		public int getValue() {
			return this.getValue;
		}

		/**
		 * Uses raw codes, not Minecraft's key names.
		 */
		public String getName() {
			return this.getValue == -1 ? "key.keyboard.unknown" : "key.keyboard." + this.getValue;
		}
	}
}

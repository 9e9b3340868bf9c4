// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.level.dimension;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record DimensionType(boolean hasSkyLight, boolean hasCeiling, boolean ultraWarm, int minY, int height, Skybox skybox) {
	private static final DimensionType OVERWORLD = new DimensionType(true, false, false, -64, 384, Skybox.OVERWORLD);
	private static final DimensionType NETHER = new DimensionType(false, true, true, 0, 256, Skybox.NONE);
	private static final DimensionType END = new DimensionType(false, false, false, 0, 256, Skybox.END);

	public static DimensionType of(ResourceKey<Level> dimension) {
		return dimension == Level.NETHER ? NETHER : dimension == Level.END ? END : OVERWORLD;
	}

	public enum Skybox {
		NONE, OVERWORLD, END
	}
}

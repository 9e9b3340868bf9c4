// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.Level;

public class LevelData {
	/**
	 * Fixed here; the game takes spawn and difficulty from the world's settings.
	 */
	private RespawnData respawnData = new RespawnData(Level.OVERWORLD, BlockPos.ZERO, 0.0F, 0.0F);
	private Difficulty difficulty = Difficulty.NORMAL;

	public RespawnData getRespawnData() {
		return this.respawnData;
	}

	public Difficulty getDifficulty() {
		return this.difficulty;
	}

	public record RespawnData(ResourceKey<Level> dimension, BlockPos pos, float yaw, float pitch) {
	}
}

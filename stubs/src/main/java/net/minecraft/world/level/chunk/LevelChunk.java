// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.level.chunk;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class LevelChunk {
	private final Level level;
	private final int x;
	private final int z;
	private final Map<BlockPos, BlockEntity> blockEntities;

	/**
	 * Takes coordinates and a block-entity map, unlike Minecraft's, which takes a chunk position.
	 */
	public LevelChunk(Level level, int x, int z, Map<BlockPos, BlockEntity> blockEntities) {
		this.level = level;
		this.x = x;
		this.z = z;
		this.blockEntities = blockEntities;
	}

	public Map<BlockPos, BlockEntity> getBlockEntities() {
		return this.blockEntities;
	}
}

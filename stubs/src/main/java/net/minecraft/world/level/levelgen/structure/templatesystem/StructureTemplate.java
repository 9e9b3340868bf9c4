// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.state.BlockState;

public class StructureTemplate {
	// block states by position inside the template
	private final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();

	public Map<BlockPos, BlockState> blocks() {
		return this.blocks;
	}

	public static BlockPos calculateRelativePosition(StructurePlaceSettings settings, BlockPos pos) {
		int x = pos.getX(), z = pos.getZ();
		if (settings.getMirror() == Mirror.LEFT_RIGHT)
			z = -z;
		else if (settings.getMirror() == Mirror.FRONT_BACK)
			x = -x;
		return switch (settings.getRotation()) {
			case NONE -> new BlockPos(x, pos.getY(), z);
			case CLOCKWISE_90 -> new BlockPos(-z, pos.getY(), x);
			case CLOCKWISE_180 -> new BlockPos(-x, pos.getY(), -z);
			case COUNTERCLOCKWISE_90 -> new BlockPos(z, pos.getY(), -x);
		};
	}

	public boolean placeInWorld(ServerLevelAccessor level, BlockPos offset, BlockPos pivot, StructurePlaceSettings settings, RandomSource random, int flags) {
		if (this.blocks.isEmpty())
			return false;
		// This stub ignores the third position and the random source and writes each block
		// straight in; the game also runs processors, block entities and entities.
		for (Map.Entry<BlockPos, BlockState> e : this.blocks.entrySet())
			level.setBlock(calculateRelativePosition(settings, e.getKey()).offset(offset), e.getValue(), flags);
		return true;
	}
}

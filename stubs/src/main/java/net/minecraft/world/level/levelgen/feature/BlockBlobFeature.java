// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.feature.configurations.BlockBlobConfiguration;

public class BlockBlobFeature extends Feature<BlockBlobConfiguration> {
	public BlockBlobFeature(Codec<BlockBlobConfiguration> codec) {
		super(codec);
	}

	// drops from the origin to the first block below, then fills a ball of radius 1 there
	@Override
	public boolean place(FeaturePlaceContext<BlockBlobConfiguration> context) {
		WorldGenLevel level = context.level();
		BlockPos pos = context.origin();
		// Unlike the game, which settles only above dirt or stone and lays three randomly sized
		// blobs, this stub stops at any block and lays one fixed ball.
		while (pos.getY() > level.getMinY() + 3 && level.isEmptyBlock(pos.below()))
			pos = pos.below();
		if (pos.getY() <= level.getMinY() + 3)
			return false;
		for (int dx = -1; dx <= 1; dx++)
			for (int dy = -1; dy <= 1; dy++)
				for (int dz = -1; dz <= 1; dz++)
					if (dx * dx + dy * dy + dz * dz <= 2)
						this.setBlock(level, pos.offset(dx, dy, dz), context.config().state());
		return true;
	}
}

// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.feature.configurations.ReplaceSphereConfiguration;

public class ReplaceBlobsFeature extends Feature<ReplaceSphereConfiguration> {
	public ReplaceBlobsFeature(Codec<ReplaceSphereConfiguration> codec) {
		super(codec);
	}

	// every target block within the radius of the origin becomes the replacement
	@Override
	public boolean place(FeaturePlaceContext<ReplaceSphereConfiguration> context) {
		WorldGenLevel level = context.level();
		ReplaceSphereConfiguration config = context.config();
		int r = config.radius();
		boolean placed = false;
		// The game first searches downward for a target and draws the radius at random; this stub
		// fills a fixed sphere at the origin.
		for (int dx = -r; dx <= r; dx++)
			for (int dy = -r; dy <= r; dy++)
				for (int dz = -r; dz <= r; dz++) {
					BlockPos pos = context.origin().offset(dx, dy, dz);
					if (dx * dx + dy * dy + dz * dz <= r * r && level.getBlockState(pos).is(config.targetState().getBlock())) {
						this.setBlock(level, pos, config.replaceState());
						placed = true;
					}
				}
		return placed;
	}
}

// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.feature.configurations.OreConfiguration;

public class OreFeature extends Feature<OreConfiguration> {
	public OreFeature(Codec<OreConfiguration> codec) {
		super(codec);
	}

	// a random walk of size steps from the origin; each target block on the way becomes the ore
	@Override
	public boolean place(FeaturePlaceContext<OreConfiguration> context) {
		WorldGenLevel level = context.level();
		RandomSource random = context.random();
		OreConfiguration config = context.config();
		BlockPos pos = context.origin();
		boolean placed = false;
		// The game shapes a rounded vein from the size and may skip blocks open to air; this stub
		// walks at random instead.
		for (int i = 0; i < config.size(); i++) {
			if (level.getBlockState(pos).is(config.target().getBlock())) {
				this.setBlock(level, pos, config.state());
				placed = true;
			}
			pos = pos.relative(Direction.values()[random.nextInt(Direction.values().length)]);
		}
		return placed;
	}
}

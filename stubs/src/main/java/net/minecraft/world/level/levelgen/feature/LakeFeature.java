// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

public class LakeFeature extends Feature<LakeFeature.Configuration> {
	public LakeFeature(Codec<LakeFeature.Configuration> codec) {
		super(codec);
	}

	// a 3 by 3 pool of the fluid at the origin's height, with the barrier filling the open spaces below it
	@Override
	public boolean place(FeaturePlaceContext<LakeFeature.Configuration> context) {
		WorldGenLevel level = context.level();
		// The game carves a random basin inside a 16 by 8 by 16 box and checks its borders first;
		// this stub lays a fixed 3 by 3 square.
		for (int dx = -1; dx <= 1; dx++)
			for (int dz = -1; dz <= 1; dz++) {
				BlockPos pos = context.origin().offset(dx, 0, dz);
				this.setBlock(level, pos, context.config().fluid());
				if (level.isEmptyBlock(pos.below()))
					this.setBlock(level, pos.below(), context.config().barrier());
			}
		return true;
	}

	public record Configuration(BlockState fluid, BlockState barrier) implements FeatureConfiguration {
		public static final Codec<LakeFeature.Configuration> CODEC = RecordCodecBuilder.<LakeFeature.Configuration>mapCodec(instance -> instance.group(
				BlockState.CODEC.fieldOf("fluid").forGetter(LakeFeature.Configuration::fluid),
				BlockState.CODEC.fieldOf("barrier").forGetter(LakeFeature.Configuration::barrier)).apply(instance, LakeFeature.Configuration::new)).codec();
	}
}

// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

public abstract class Feature<FC extends FeatureConfiguration> {
	private final Codec<FC> codec;

	public Feature(Codec<FC> codec) {
		this.codec = codec;
	}

	/**
	 * Here this is the bare settings codec, while the game's gives a map codec of whole configured
	 * features under "config".
	 */
	public Codec<FC> configuredCodec() {
		return this.codec;
	}

	public abstract boolean place(FeaturePlaceContext<FC> context);

	protected void setBlock(WorldGenLevel level, BlockPos pos, BlockState state) {
		level.setBlock(pos, state, 3);
	}
}

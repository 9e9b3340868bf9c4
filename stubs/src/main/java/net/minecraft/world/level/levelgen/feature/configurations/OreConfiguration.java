// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.level.levelgen.feature.configurations;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.world.level.block.state.BlockState;

/**
 * The game's settings hold a list of target rules and an air-exposure discard chance; here there
 * is one target state.
 */
public record OreConfiguration(BlockState target, BlockState state, int size) implements FeatureConfiguration {
	public static final Codec<OreConfiguration> CODEC = RecordCodecBuilder.<OreConfiguration>mapCodec(instance -> instance.group(
			BlockState.CODEC.fieldOf("target").forGetter(OreConfiguration::target),
			BlockState.CODEC.fieldOf("state").forGetter(OreConfiguration::state),
			Codec.INT.fieldOf("size").forGetter(OreConfiguration::size)).apply(instance, OreConfiguration::new)).codec();
}

// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.level.levelgen.feature.configurations;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.world.level.block.state.BlockState;

public record BlockBlobConfiguration(BlockState state) implements FeatureConfiguration {
	public static final Codec<BlockBlobConfiguration> CODEC = RecordCodecBuilder.<BlockBlobConfiguration>mapCodec(instance -> instance.group(
			BlockState.CODEC.fieldOf("state").forGetter(BlockBlobConfiguration::state)).apply(instance, BlockBlobConfiguration::new)).codec();
}

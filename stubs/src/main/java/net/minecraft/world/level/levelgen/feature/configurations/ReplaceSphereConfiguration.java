// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.level.levelgen.feature.configurations;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.world.level.block.state.BlockState;

/**
 * In the game the radius comes from an int provider; here it is a fixed int.
 */
public record ReplaceSphereConfiguration(BlockState targetState, BlockState replaceState, int radius) implements FeatureConfiguration {
	public static final Codec<ReplaceSphereConfiguration> CODEC = RecordCodecBuilder.<ReplaceSphereConfiguration>mapCodec(instance -> instance.group(
			BlockState.CODEC.fieldOf("target").forGetter(ReplaceSphereConfiguration::targetState),
			BlockState.CODEC.fieldOf("state").forGetter(ReplaceSphereConfiguration::replaceState),
			Codec.INT.fieldOf("radius").forGetter(ReplaceSphereConfiguration::radius)).apply(instance, ReplaceSphereConfiguration::new)).codec();
}

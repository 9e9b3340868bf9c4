// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.level.levelgen.feature.configurations;

import java.util.List;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

/**
 * The game's list holds placed features by holder; here configured features are written inline.
 */
public record SimpleRandomFeatureConfiguration(List<ConfiguredFeature<?, ?>> features) implements FeatureConfiguration {
	public static final Codec<SimpleRandomFeatureConfiguration> CODEC = RecordCodecBuilder.<SimpleRandomFeatureConfiguration>mapCodec(instance -> instance.group(
			ConfiguredFeature.DIRECT_CODEC.listOf().fieldOf("features").forGetter(SimpleRandomFeatureConfiguration::features)).apply(instance, SimpleRandomFeatureConfiguration::new)).codec();
}

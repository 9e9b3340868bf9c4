// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

/**
 * A feature with its settings, read and written as {"type": feature id, "config": settings}.
 */
public record ConfiguredFeature<FC extends FeatureConfiguration, F extends Feature<FC>>(F feature, FC config) {
	public static final Codec<ConfiguredFeature<?, ?>> DIRECT_CODEC = new Codec<>() {
		@Override
		public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ConfiguredFeature<?, ?> input) {
			return BuiltInRegistries.FEATURE.byNameCodec().encodeStart(ops, input.feature())
					.flatMap(type -> input.encodeConfig(ops).map(config -> ops.set(ops.set(ops.emptyMap(), "type", type), "config", config)));
		}

		@Override
		public <T> DataResult<ConfiguredFeature<?, ?>> parse(DynamicOps<T> ops, T input) {
			return ops.get(input, "type").flatMap(type -> BuiltInRegistries.FEATURE.byNameCodec().parse(ops, type))
					.flatMap(feature -> ops.get(input, "config").flatMap(config -> decode(feature, ops, config)));
		}
	};

	private static <C extends FeatureConfiguration, T> DataResult<ConfiguredFeature<?, ?>> decode(Feature<C> feature, DynamicOps<T> ops, T config) {
		return feature.configuredCodec().parse(ops, config).map(value -> new ConfiguredFeature<>(feature, value));
	}

	private <T> DataResult<T> encodeConfig(DynamicOps<T> ops) {
		return this.feature.configuredCodec().encodeStart(ops, this.config);
	}

	/**
	 * The game's version also takes the chunk generator and places nothing where the level may not
	 * write at the origin; this stub always places.
	 */
	public boolean place(WorldGenLevel level, RandomSource random, BlockPos origin) {
		return this.feature.place(new FeaturePlaceContext<>(level, random, origin, this.config));
	}
}

package net.lanvirel.world.features;

import java.util.function.Predicate;

import net.fabricmc.fabric.api.biome.v1.BiomeSelectionContext;
import net.fabricmc.fabric.api.biome.v1.BiomeSelectors;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.feature.SimpleRandomSelectorFeature;
import net.minecraft.world.level.levelgen.feature.configurations.SimpleRandomFeatureConfiguration;

/**
 * Random selector over configured features. The candidates are supplied by the data.
 */
public class SoulChimneyFeature extends SimpleRandomSelectorFeature {
	public SoulChimneyFeature() {
		super(SimpleRandomFeatureConfiguration.CODEC);
	}

	/**
	 * cryptic_complex only. A misspelled id compiles but matches no biome.
	 */
	public static final Predicate<BiomeSelectionContext> GENERATE_BIOMES = BiomeSelectors
			.includeByKey(new ResourceKey[]{ResourceKey.create(Registries.BIOME, Identifier.parse("lanvirel:cryptic_complex"))});}

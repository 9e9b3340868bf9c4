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
 * Vanilla random selector. The configuration lists the candidate features and one is chosen per
 * placement.
 */
public class ScorchFeatureFeature extends SimpleRandomSelectorFeature {
	public ScorchFeatureFeature() {
		super(SimpleRandomFeatureConfiguration.CODEC);
	}

	/**
	 * Matches cryptic_complex and crawling_canopy, the same pair as PlantsFeatureFeature.
	 */
	public static final Predicate<BiomeSelectionContext> GENERATE_BIOMES = BiomeSelectors
			.includeByKey(new ResourceKey[]{ResourceKey.create(Registries.BIOME, Identifier.parse("lanvirel:cryptic_complex")),
					ResourceKey.create(Registries.BIOME, Identifier.parse("lanvirel:crawling_canopy"))});}

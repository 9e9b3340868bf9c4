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
 * Vanilla random-selector behaviour. The configuration must be a SimpleRandomFeatureConfiguration
 * listing the candidate features.
 */
public class DeadPlantsFeature extends SimpleRandomSelectorFeature {
	public DeadPlantsFeature() {
		super(SimpleRandomFeatureConfiguration.CODEC);
	}

	/**
	 * Only decadent_desert matches. An id that fails to parse throws while this class initialises.
	 */
	public static final Predicate<BiomeSelectionContext> GENERATE_BIOMES = BiomeSelectors
			.includeByKey(new ResourceKey[]{ResourceKey.create(Registries.BIOME, Identifier.parse("lanvirel:decadent_desert"))});}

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
 * Picks one configured feature at random per placement, following the vanilla
 * SimpleRandomFeatureConfiguration schema.
 */
public class Web2Feature extends SimpleRandomSelectorFeature {
	public Web2Feature() {
		super(SimpleRandomFeatureConfiguration.CODEC);
	}

	/**
	 * Generates only in webbed_wasteland. The ids are parsed from strings, so typos surface only
	 * as missing generation.
	 */
	public static final Predicate<BiomeSelectionContext> GENERATE_BIOMES = BiomeSelectors
			.includeByKey(new ResourceKey[]{ResourceKey.create(Registries.BIOME, Identifier.parse("lanvirel:webbed_wasteland"))});}

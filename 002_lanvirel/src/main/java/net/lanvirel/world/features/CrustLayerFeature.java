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
 * Each placement picks one feature at random from its configured list, as vanilla does. Only the
 * biome filter is added here.
 */
public class CrustLayerFeature extends SimpleRandomSelectorFeature {
	public CrustLayerFeature() {
		super(SimpleRandomFeatureConfiguration.CODEC);
	}

	/**
	 * Matches all five lanvirel biomes. The ids are parsed from strings, so a misspelled id still
	 * compiles but matches no biome.
	 */
	public static final Predicate<BiomeSelectionContext> GENERATE_BIOMES = BiomeSelectors
			.includeByKey(new ResourceKey[]{ResourceKey.create(Registries.BIOME, Identifier.parse("lanvirel:crawling_canopy")),
					ResourceKey.create(Registries.BIOME, Identifier.parse("lanvirel:cryptic_complex")),
					ResourceKey.create(Registries.BIOME, Identifier.parse("lanvirel:decadent_desert")),
					ResourceKey.create(Registries.BIOME, Identifier.parse("lanvirel:tormented_tunnels")),
					ResourceKey.create(Registries.BIOME, Identifier.parse("lanvirel:webbed_wasteland"))});}

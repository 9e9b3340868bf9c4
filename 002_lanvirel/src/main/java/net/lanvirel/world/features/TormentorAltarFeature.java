package net.lanvirel.world.features;

import java.util.function.Predicate;

import net.lanvirel.world.features.configurations.StructureFeatureConfiguration;
import net.fabricmc.fabric.api.biome.v1.BiomeSelectionContext;
import net.fabricmc.fabric.api.biome.v1.BiomeSelectors;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Decoded with StructureFeatureConfiguration.CODEC. No placement check is added, unlike
 * RandomCrawlingExitFeature.
 */
public class TormentorAltarFeature extends StructureFeature {
	public TormentorAltarFeature() {
		super(StructureFeatureConfiguration.CODEC);
	}

	/**
	 * Matches all five lanvirel biomes. A new biome has to be added here as well as to the other
	 * all-biome filters.
	 */
	public static final Predicate<BiomeSelectionContext> GENERATE_BIOMES = BiomeSelectors
			.includeByKey(new ResourceKey[]{ResourceKey.create(Registries.BIOME, Identifier.parse("lanvirel:crawling_canopy")),
					ResourceKey.create(Registries.BIOME, Identifier.parse("lanvirel:cryptic_complex")),
					ResourceKey.create(Registries.BIOME, Identifier.parse("lanvirel:decadent_desert")),
					ResourceKey.create(Registries.BIOME, Identifier.parse("lanvirel:tormented_tunnels")),
					ResourceKey.create(Registries.BIOME, Identifier.parse("lanvirel:webbed_wasteland"))});}

package net.lanvirel.world.features;

import java.util.function.Predicate;

import net.lanvirel.world.features.configurations.StructureFeatureConfiguration;
import net.fabricmc.fabric.api.biome.v1.BiomeSelectionContext;
import net.fabricmc.fabric.api.biome.v1.BiomeSelectors;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Reads StructureFeatureConfiguration through its codec, and placement is inherited from
 * StructureFeature.
 */
public class CrawlingLayerThirdFeature extends StructureFeature {
	public CrawlingLayerThirdFeature() {
		super(StructureFeatureConfiguration.CODEC);
	}

	/**
	 * The same five biomes as the other layer features. This is a separate copy, so edit it
	 * together with the rest.
	 */
	public static final Predicate<BiomeSelectionContext> GENERATE_BIOMES = BiomeSelectors.includeByKey(ResourceKey.create(Registries.BIOME, Identifier.parse("lanvirel:crawling_canopy")), ResourceKey.create(Registries.BIOME, Identifier.parse("lanvirel:cryptic_complex")), ResourceKey.create(Registries.BIOME, Identifier.parse("lanvirel:decadent_desert")), ResourceKey.create(Registries.BIOME, Identifier.parse("lanvirel:tormented_tunnels")), ResourceKey.create(Registries.BIOME, Identifier.parse("lanvirel:webbed_wasteland")));
}

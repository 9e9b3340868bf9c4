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
public class BedrockCeilingFeature extends StructureFeature {
	public BedrockCeilingFeature() {
		super(StructureFeatureConfiguration.CODEC);
	}

	/**
	 * The same five biomes as the other layer features. Each class holds its own copy, so adding a
	 * biome means editing every list.
	 */
	public static final Predicate<BiomeSelectionContext> GENERATE_BIOMES = BiomeSelectors.includeByKey(ResourceKey.create(Registries.BIOME, Identifier.parse("lanvirel:crawling_canopy")), ResourceKey.create(Registries.BIOME, Identifier.parse("lanvirel:cryptic_complex")), ResourceKey.create(Registries.BIOME, Identifier.parse("lanvirel:decadent_desert")), ResourceKey.create(Registries.BIOME, Identifier.parse("lanvirel:tormented_tunnels")), ResourceKey.create(Registries.BIOME, Identifier.parse("lanvirel:webbed_wasteland")));
}

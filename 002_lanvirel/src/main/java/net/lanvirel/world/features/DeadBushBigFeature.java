package net.lanvirel.world.features;

import java.util.function.Predicate;

import net.lanvirel.world.features.configurations.StructureFeatureConfiguration;
import net.fabricmc.fabric.api.biome.v1.BiomeSelectionContext;
import net.fabricmc.fabric.api.biome.v1.BiomeSelectors;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Configuration data is decoded with StructureFeatureConfiguration.CODEC, so its JSON must follow
 * that schema.
 */
public class DeadBushBigFeature extends StructureFeature {
	public DeadBushBigFeature() {
		super(StructureFeatureConfiguration.CODEC);
	}

	/**
	 * Restricted to crawling_canopy. To spawn in other biomes, add their keys to this array.
	 */
	public static final Predicate<BiomeSelectionContext> GENERATE_BIOMES = BiomeSelectors
			.includeByKey(new ResourceKey[]{ResourceKey.create(Registries.BIOME, Identifier.parse("lanvirel:crawling_canopy"))});}

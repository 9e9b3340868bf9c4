package net.lanvirel.world.features;

import java.util.function.Predicate;

import net.lanvirel.world.features.configurations.StructureFeatureConfiguration;
import net.fabricmc.fabric.api.biome.v1.BiomeSelectionContext;
import net.fabricmc.fabric.api.biome.v1.BiomeSelectors;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Shares StructureFeatureConfiguration.CODEC with the other dust blob features, so one schema
 * serves all three.
 */
public class DustBlobThickFeature extends StructureFeature {
	public DustBlobThickFeature() {
		super(StructureFeatureConfiguration.CODEC);
	}

	/**
	 * decadent_desert only. Keep this in step with the sibling dust blob filters if biomes change.
	 */
	public static final Predicate<BiomeSelectionContext> GENERATE_BIOMES = BiomeSelectors
			.includeByKey(new ResourceKey[]{ResourceKey.create(Registries.BIOME, Identifier.parse("lanvirel:decadent_desert"))});}

package net.lanvirel.world.features;

import java.util.function.Predicate;

import net.lanvirel.world.features.configurations.StructureFeatureConfiguration;
import net.fabricmc.fabric.api.biome.v1.BiomeSelectionContext;
import net.fabricmc.fabric.api.biome.v1.BiomeSelectors;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Decoded with StructureFeatureConfiguration.CODEC, so its data has to follow that schema.
 */
public class DustBlobFeature extends StructureFeature {
	public DustBlobFeature() {
		super(StructureFeatureConfiguration.CODEC);
	}

	/**
	 * decadent_desert only. The other dust blob variants use the same single-biome filter.
	 */
	public static final Predicate<BiomeSelectionContext> GENERATE_BIOMES = BiomeSelectors
			.includeByKey(new ResourceKey[]{ResourceKey.create(Registries.BIOME, Identifier.parse("lanvirel:decadent_desert"))});}

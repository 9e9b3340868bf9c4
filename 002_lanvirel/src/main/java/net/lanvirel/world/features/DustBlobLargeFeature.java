package net.lanvirel.world.features;

import java.util.function.Predicate;

import net.lanvirel.world.features.configurations.StructureFeatureConfiguration;
import net.fabricmc.fabric.api.biome.v1.BiomeSelectionContext;
import net.fabricmc.fabric.api.biome.v1.BiomeSelectors;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Same configuration codec as the other dust blob variants. They differ only in their data.
 */
public class DustBlobLargeFeature extends StructureFeature {
	public DustBlobLargeFeature() {
		super(StructureFeatureConfiguration.CODEC);
	}

	/**
	 * decadent_desert only. An unknown biome id here fails silently by matching nothing.
	 */
	public static final Predicate<BiomeSelectionContext> GENERATE_BIOMES = BiomeSelectors
			.includeByKey(new ResourceKey[]{ResourceKey.create(Registries.BIOME, Identifier.parse("lanvirel:decadent_desert"))});}

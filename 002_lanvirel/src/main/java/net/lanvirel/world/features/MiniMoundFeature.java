package net.lanvirel.world.features;

import java.util.function.Predicate;

import net.lanvirel.world.features.configurations.StructureFeatureConfiguration;
import net.fabricmc.fabric.api.biome.v1.BiomeSelectionContext;
import net.fabricmc.fabric.api.biome.v1.BiomeSelectors;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Configuration is read with StructureFeatureConfiguration.CODEC and must match that schema.
 */
public class MiniMoundFeature extends StructureFeature {
	public MiniMoundFeature() {
		super(StructureFeatureConfiguration.CODEC);
	}

	/**
	 * Restricted to crawling_canopy. Add keys here to widen it.
	 */
	public static final Predicate<BiomeSelectionContext> GENERATE_BIOMES = BiomeSelectors
			.includeByKey(new ResourceKey[]{ResourceKey.create(Registries.BIOME, Identifier.parse("lanvirel:crawling_canopy"))});}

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
 * Random selector over configured features, using the vanilla SimpleRandomFeatureConfiguration
 * schema.
 */
public class OreFeatureFeature extends SimpleRandomSelectorFeature {
	public OreFeatureFeature() {
		super(SimpleRandomFeatureConfiguration.CODEC);
	}

	/**
	 * Generates only in tormented_tunnels, unlike OreEverywhereFeature which covers all five
	 * biomes.
	 */
	public static final Predicate<BiomeSelectionContext> GENERATE_BIOMES = BiomeSelectors
			.includeByKey(new ResourceKey[]{ResourceKey.create(Registries.BIOME, Identifier.parse("lanvirel:tormented_tunnels"))});}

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
 * Picks one of the configured features at random, using the vanilla selector.
 */
public class CaveCollapseFeature extends SimpleRandomSelectorFeature {
	public CaveCollapseFeature() {
		super(SimpleRandomFeatureConfiguration.CODEC);
	}

	/**
	 * Only tormented_tunnels, unlike the five-biome layer features.
	 */
	public static final Predicate<BiomeSelectionContext> GENERATE_BIOMES = BiomeSelectors.includeByKey(ResourceKey.create(Registries.BIOME, Identifier.parse("lanvirel:tormented_tunnels")));
}

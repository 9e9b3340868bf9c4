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
 * Chooses one configured feature at random per placement, using the vanilla
 * SimpleRandomFeatureConfiguration schema.
 */
public class SmallBushesFeature extends SimpleRandomSelectorFeature {
	public SmallBushesFeature() {
		super(SimpleRandomFeatureConfiguration.CODEC);
	}

	/**
	 * Generates only in cryptic_complex. An id that fails to parse throws during class
	 * initialisation.
	 */
	public static final Predicate<BiomeSelectionContext> GENERATE_BIOMES = BiomeSelectors
			.includeByKey(new ResourceKey[]{ResourceKey.create(Registries.BIOME, Identifier.parse("lanvirel:cryptic_complex"))});}

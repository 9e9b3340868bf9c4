package net.lanvirel.world.features;

import java.util.function.Predicate;

import net.fabricmc.fabric.api.biome.v1.BiomeSelectionContext;
import net.fabricmc.fabric.api.biome.v1.BiomeSelectors;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.feature.OreFeature;
import net.minecraft.world.level.levelgen.feature.configurations.OreConfiguration;

/**
 * Vanilla ore placement with OreConfiguration. Only the biome filter is added here.
 */
public class CrawlingSedimentFeature extends OreFeature {
	public CrawlingSedimentFeature() {
		super(OreConfiguration.CODEC);
	}

	/**
	 * Generates only in tormented_tunnels, matched by key.
	 */
	public static final Predicate<BiomeSelectionContext> GENERATE_BIOMES = BiomeSelectors.includeByKey(ResourceKey.create(Registries.BIOME, Identifier.parse("lanvirel:tormented_tunnels")));
}

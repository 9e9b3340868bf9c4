package net.lanvirel.world.features;

import java.util.function.Predicate;

import net.fabricmc.fabric.api.biome.v1.BiomeSelectionContext;
import net.fabricmc.fabric.api.biome.v1.BiomeSelectors;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.feature.ReplaceBlobsFeature;
import net.minecraft.world.level.levelgen.feature.configurations.ReplaceSphereConfiguration;

/**
 * Reuses vanilla blob replacement with the replace-sphere config. Only the biome filter is added
 * here.
 */
public class BaseLayerPlagueFeature extends ReplaceBlobsFeature {
	public BaseLayerPlagueFeature() {
		super(ReplaceSphereConfiguration.CODEC);
	}

	/**
	 * Limits generation to these five lanvirel biomes, matched by exact key rather than by tag.
	 */
	public static final Predicate<BiomeSelectionContext> GENERATE_BIOMES = BiomeSelectors.includeByKey(ResourceKey.create(Registries.BIOME, Identifier.parse("lanvirel:crawling_canopy")), ResourceKey.create(Registries.BIOME, Identifier.parse("lanvirel:cryptic_complex")), ResourceKey.create(Registries.BIOME, Identifier.parse("lanvirel:decadent_desert")), ResourceKey.create(Registries.BIOME, Identifier.parse("lanvirel:tormented_tunnels")), ResourceKey.create(Registries.BIOME, Identifier.parse("lanvirel:webbed_wasteland")));
}

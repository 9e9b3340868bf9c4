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
 * Vanilla blob replacement driven by a ReplaceSphereConfiguration: target block, replacement state
 * and radius.
 */
public class OffsetBaseLayerPlagueFeature extends ReplaceBlobsFeature {
	public OffsetBaseLayerPlagueFeature() {
		super(ReplaceSphereConfiguration.CODEC);
	}

	/**
	 * All five lanvirel biomes. This is the same list used by CrustLayerFeature and
	 * OreEverywhereFeature, so biome changes may need to be repeated there.
	 */
	public static final Predicate<BiomeSelectionContext> GENERATE_BIOMES = BiomeSelectors
			.includeByKey(new ResourceKey[]{ResourceKey.create(Registries.BIOME, Identifier.parse("lanvirel:crawling_canopy")),
					ResourceKey.create(Registries.BIOME, Identifier.parse("lanvirel:cryptic_complex")),
					ResourceKey.create(Registries.BIOME, Identifier.parse("lanvirel:decadent_desert")),
					ResourceKey.create(Registries.BIOME, Identifier.parse("lanvirel:tormented_tunnels")),
					ResourceKey.create(Registries.BIOME, Identifier.parse("lanvirel:webbed_wasteland"))});}

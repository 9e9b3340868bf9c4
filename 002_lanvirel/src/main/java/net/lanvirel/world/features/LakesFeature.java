package net.lanvirel.world.features;

import java.util.function.Predicate;

import net.fabricmc.fabric.api.biome.v1.BiomeSelectionContext;
import net.fabricmc.fabric.api.biome.v1.BiomeSelectors;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.feature.LakeFeature;

/**
 * Reuses vanilla lake placement and LakeFeature.Configuration, so the data supplies the fluid and
 * barrier providers.
 */
public class LakesFeature extends LakeFeature {
	public LakesFeature() {
		super(LakeFeature.Configuration.CODEC);
	}

	/**
	 * Two biomes, crawling_canopy and tormented_tunnels. The order of keys does not affect
	 * matching.
	 */
	public static final Predicate<BiomeSelectionContext> GENERATE_BIOMES = BiomeSelectors
			.includeByKey(new ResourceKey[]{ResourceKey.create(Registries.BIOME, Identifier.parse("lanvirel:crawling_canopy")),
					ResourceKey.create(Registries.BIOME, Identifier.parse("lanvirel:tormented_tunnels"))});}

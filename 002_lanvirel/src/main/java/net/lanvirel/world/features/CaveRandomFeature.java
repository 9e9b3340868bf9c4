package net.lanvirel.world.features;

import java.util.function.Predicate;

import net.fabricmc.fabric.api.biome.v1.BiomeSelectionContext;
import net.fabricmc.fabric.api.biome.v1.BiomeSelectors;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.feature.SimpleBlockFeature;
import net.minecraft.world.level.levelgen.feature.configurations.SimpleBlockConfiguration;

/**
 * Places one configured block per placement, using the vanilla simple block logic.
 */
public class CaveRandomFeature extends SimpleBlockFeature {
	public CaveRandomFeature() {
		super(SimpleBlockConfiguration.CODEC);
	}

	/**
	 * Restricted to tormented_tunnels, matched by key.
	 */
	public static final Predicate<BiomeSelectionContext> GENERATE_BIOMES = BiomeSelectors.includeByKey(ResourceKey.create(Registries.BIOME, Identifier.parse("lanvirel:tormented_tunnels")));
}

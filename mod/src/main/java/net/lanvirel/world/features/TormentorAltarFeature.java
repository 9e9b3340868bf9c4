/*
 * Defines a feature type whose placement comes entirely from StructureFeature, with only the
 * configuration codec fixed here.
 */
package net.lanvirel.world.features;

import java.util.function.Predicate;

import net.lanvirel.world.features.configurations.StructureFeatureConfiguration;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Decoded with StructureFeatureConfiguration.CODEC. No placement check is added, unlike
 * RandomCrawlingExitFeature.
 */
public class TormentorAltarFeature extends StructureFeature {
	public TormentorAltarFeature() {
		// Binding the codec here fixes the schema the data must match.
		super(StructureFeatureConfiguration.CODEC);
	}
}

/*
 * Defines a world-generation feature type with only a constructor, so every placement follows the
 * inherited ReplaceBlobsFeature behaviour.
 */
package net.lanvirel.world.features;

import java.util.function.Predicate;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.feature.ReplaceBlobsFeature;
import net.minecraft.world.level.levelgen.feature.configurations.ReplaceSphereConfiguration;

/**
 * Vanilla blob replacement. The data must decode as a ReplaceSphereConfiguration.
 */
public class OffsetDesertLayerFeature extends ReplaceBlobsFeature {
	public OffsetDesertLayerFeature() {
		// The codec given to the superclass decides how this type's configured-feature data is
		// parsed.
		super(ReplaceSphereConfiguration.CODEC);
	}
}

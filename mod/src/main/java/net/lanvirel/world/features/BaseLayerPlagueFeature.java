/*
 * Adds no placement logic of its own; everything, including where the blob lands and what it
 * replaces, comes from the inherited vanilla feature.
 */
package net.lanvirel.world.features;

import java.util.function.Predicate;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.feature.ReplaceBlobsFeature;
import net.minecraft.world.level.levelgen.feature.configurations.ReplaceSphereConfiguration;

/**
 * Reuses vanilla blob replacement with the replace-sphere config.
 */
public class BaseLayerPlagueFeature extends ReplaceBlobsFeature {
	public BaseLayerPlagueFeature() {
		// This codec decodes each configured feature's settings into the replace-sphere config
		// that the inherited placement reads.
		super(ReplaceSphereConfiguration.CODEC);
	}
}

/*
 * A world-generation feature that keeps vanilla blob replacement unchanged, swapping a configured
 * target block state for another state within a configured radius of the origin.
 */
package net.lanvirel.world.features;

import java.util.function.Predicate;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.feature.ReplaceBlobsFeature;
import net.minecraft.world.level.levelgen.feature.configurations.ReplaceSphereConfiguration;

public class DesertLayerFeature extends ReplaceBlobsFeature {
	public DesertLayerFeature() {
		// Settings follow the vanilla sphere-replacement codec.
		super(ReplaceSphereConfiguration.CODEC);
	}
}

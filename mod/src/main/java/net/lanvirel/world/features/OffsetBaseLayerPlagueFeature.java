/*
 * A world-generation feature that runs vanilla blob replacement unchanged, replacing a configured
 * target block state with another state inside a configured radius.
 */
package net.lanvirel.world.features;

import java.util.function.Predicate;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.feature.ReplaceBlobsFeature;
import net.minecraft.world.level.levelgen.feature.configurations.ReplaceSphereConfiguration;

public class OffsetBaseLayerPlagueFeature extends ReplaceBlobsFeature {
	public OffsetBaseLayerPlagueFeature() {
		// Settings follow the vanilla sphere-replacement codec.
		super(ReplaceSphereConfiguration.CODEC);
	}
}

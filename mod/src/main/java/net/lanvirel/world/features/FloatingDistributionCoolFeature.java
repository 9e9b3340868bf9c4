/*
 * A world-generation feature that uses vanilla blob replacement unchanged, turning a configured
 * target block state into a replacement state within a configured radius.
 */
package net.lanvirel.world.features;

import java.util.function.Predicate;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.feature.ReplaceBlobsFeature;
import net.minecraft.world.level.levelgen.feature.configurations.ReplaceSphereConfiguration;

public class FloatingDistributionCoolFeature extends ReplaceBlobsFeature {
	public FloatingDistributionCoolFeature() {
		// Settings are decoded with the vanilla sphere-replacement codec, so data files supply
		// target, replacement and radius.
		super(ReplaceSphereConfiguration.CODEC);
	}
}

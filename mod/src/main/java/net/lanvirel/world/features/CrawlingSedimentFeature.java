/*
 * Declares a feature type that keeps every step of vanilla ore vein placement, choosing only how
 * its settings are decoded.
 */
package net.lanvirel.world.features;

import java.util.function.Predicate;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.feature.OreFeature;
import net.minecraft.world.level.levelgen.feature.configurations.OreConfiguration;

/**
 * Vanilla ore placement with OreConfiguration.
 */
public class CrawlingSedimentFeature extends OreFeature {
	public CrawlingSedimentFeature() {
		// The codec supplies the target rules, vein size and air-exposure discard chance that the
		// inherited placement uses.
		super(OreConfiguration.CODEC);
	}
}

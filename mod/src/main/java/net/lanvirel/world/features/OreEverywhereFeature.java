/*
 * A world-generation feature that, on each placement, picks one entry at random from a configured
 * list of placed features and places only that one.
 */
package net.lanvirel.world.features;

import java.util.function.Predicate;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.feature.SimpleRandomSelectorFeature;
import net.minecraft.world.level.levelgen.feature.configurations.SimpleRandomFeatureConfiguration;

public class OreEverywhereFeature extends SimpleRandomSelectorFeature {
	public OreEverywhereFeature() {
		// The vanilla random-selector codec means the configuration simply lists the candidate
		// features.
		super(SimpleRandomFeatureConfiguration.CODEC);
	}
}

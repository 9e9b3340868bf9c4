/*
 * Defines a world-generation feature type with only a constructor, so all placement behaviour
 * comes from SimpleRandomSelectorFeature.
 */
package net.lanvirel.world.features;

import java.util.function.Predicate;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.feature.SimpleRandomSelectorFeature;
import net.minecraft.world.level.levelgen.feature.configurations.SimpleRandomFeatureConfiguration;

/**
 * Random selector over configured features, using the vanilla SimpleRandomFeatureConfiguration
 * schema.
 */
public class OreFeatureFeature extends SimpleRandomSelectorFeature {
	public OreFeatureFeature() {
		// Changing this codec would change the data format that every configured feature of this
		// type must follow.
		super(SimpleRandomFeatureConfiguration.CODEC);
	}
}

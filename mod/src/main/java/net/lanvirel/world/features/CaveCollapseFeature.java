/*
 * Wraps vanilla SimpleRandomSelectorFeature unchanged with the SimpleRandomFeatureConfiguration
 * codec, so placing it picks one configured placed feature at random and places it.
 */
package net.lanvirel.world.features;

import java.util.function.Predicate;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.feature.SimpleRandomSelectorFeature;
import net.minecraft.world.level.levelgen.feature.configurations.SimpleRandomFeatureConfiguration;

public class CaveCollapseFeature extends SimpleRandomSelectorFeature {
	public CaveCollapseFeature() {
		super(SimpleRandomFeatureConfiguration.CODEC);
	}
}

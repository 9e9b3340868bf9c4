package net.lanvirel.world.features;

import java.util.function.Predicate;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.feature.SimpleRandomSelectorFeature;
import net.minecraft.world.level.levelgen.feature.configurations.SimpleRandomFeatureConfiguration;

/**
 * Each placement picks one feature at random from its configured list, as vanilla does.
 */
public class CrustLayerFeature extends SimpleRandomSelectorFeature {
	public CrustLayerFeature() {
		super(SimpleRandomFeatureConfiguration.CODEC);
	}
}

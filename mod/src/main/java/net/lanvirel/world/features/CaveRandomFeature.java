/*
 * Wraps vanilla SimpleBlockFeature unchanged with its SimpleBlockConfiguration codec, so it places
 * one block from the configured state provider when that block can survive.
 */
package net.lanvirel.world.features;

import java.util.function.Predicate;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.feature.SimpleBlockFeature;
import net.minecraft.world.level.levelgen.feature.configurations.SimpleBlockConfiguration;

public class CaveRandomFeature extends SimpleBlockFeature {
	public CaveRandomFeature() {
		super(SimpleBlockConfiguration.CODEC);
	}
}

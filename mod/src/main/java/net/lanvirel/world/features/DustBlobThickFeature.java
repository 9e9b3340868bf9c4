/*
 * A world-generation feature whose placement is entirely inherited from StructureFeature, with no
 * overrides added.
 */
package net.lanvirel.world.features;

import java.util.function.Predicate;

import net.lanvirel.world.features.configurations.StructureFeatureConfiguration;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class DustBlobThickFeature extends StructureFeature {
	public DustBlobThickFeature() {
		// Configuration is read through StructureFeatureConfiguration's codec.
		super(StructureFeatureConfiguration.CODEC);
	}
}

/*
 * A feature type with no logic of its own: it hands StructureFeatureConfiguration's codec to
 * StructureFeature and inherits all placement from it.
 */
package net.lanvirel.world.features;

import java.util.function.Predicate;

import net.lanvirel.world.features.configurations.StructureFeatureConfiguration;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class BedrockFloorFeature extends StructureFeature {
	public BedrockFloorFeature() {
		super(StructureFeatureConfiguration.CODEC);
	}
}

/*
 * A world-generation feature that places exactly as StructureFeature does, adding no placement
 * logic of its own.
 */
package net.lanvirel.world.features;

import java.util.function.Predicate;

import net.lanvirel.world.features.configurations.StructureFeatureConfiguration;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class DeadBushBigFeature extends StructureFeature {
	public DeadBushBigFeature() {
		// Its settings are decoded with StructureFeatureConfiguration's codec, so data files must
		// match that shape.
		super(StructureFeatureConfiguration.CODEC);
	}
}

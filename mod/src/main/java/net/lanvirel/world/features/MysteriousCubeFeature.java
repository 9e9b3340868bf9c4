/*
 * A structure-template feature using the inherited placement and the shared configuration codec
 * without changes.
 */
package net.lanvirel.world.features;

import net.lanvirel.world.features.configurations.StructureFeatureConfiguration;

public class MysteriousCubeFeature extends StructureFeature {
	public MysteriousCubeFeature() {
		super(StructureFeatureConfiguration.CODEC);
	}
}

/*
 * A template feature with StructureFeature's behavior unchanged; all variation lives in the
 * configuration.
 */
package net.lanvirel.world.features;

import net.lanvirel.world.features.configurations.StructureFeatureConfiguration;

public class MediumWebFeature extends StructureFeature {
	public MediumWebFeature() {
		super(StructureFeatureConfiguration.CODEC);
	}
}

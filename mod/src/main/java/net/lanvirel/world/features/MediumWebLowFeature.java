/*
 * Another structure-template feature with no override, so StructureFeature's placement applies as
 * it is.
 */
package net.lanvirel.world.features;

import net.lanvirel.world.features.configurations.StructureFeatureConfiguration;

public class MediumWebLowFeature extends StructureFeature {
	public MediumWebLowFeature() {
		super(StructureFeatureConfiguration.CODEC);
	}
}

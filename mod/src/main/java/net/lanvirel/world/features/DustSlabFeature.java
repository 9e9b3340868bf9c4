/*
 * Names a structure-template feature; the template, rotation and mirror come from its
 * configuration.
 */
package net.lanvirel.world.features;

import net.lanvirel.world.features.configurations.StructureFeatureConfiguration;

public class DustSlabFeature extends StructureFeature {
	public DustSlabFeature() {
		super(StructureFeatureConfiguration.CODEC);
	}
}

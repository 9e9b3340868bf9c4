/*
 * A structure-template feature that adds nothing to StructureFeature beyond being a separate
 * class.
 */
package net.lanvirel.world.features;

import net.lanvirel.world.features.configurations.StructureFeatureConfiguration;

public class LargeDustSlabFeature extends StructureFeature {
	public LargeDustSlabFeature() {
		super(StructureFeatureConfiguration.CODEC);
	}
}

/*
 * A distinct feature type that shares StructureFeature's template placement and the common
 * configuration codec unchanged.
 */
package net.lanvirel.world.features;

import net.lanvirel.world.features.configurations.StructureFeatureConfiguration;

public class HighLargeDustSlabFeature extends StructureFeature {
	public HighLargeDustSlabFeature() {
		super(StructureFeatureConfiguration.CODEC);
	}
}

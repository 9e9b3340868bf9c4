/*
 * Places a configured structure template, with placement fully inherited from StructureFeature.
 */
package net.lanvirel.world.features;

import net.lanvirel.world.features.configurations.StructureFeatureConfiguration;

public class HugeWebFeature extends StructureFeature {
	public HugeWebFeature() {
		super(StructureFeatureConfiguration.CODEC);
	}
}

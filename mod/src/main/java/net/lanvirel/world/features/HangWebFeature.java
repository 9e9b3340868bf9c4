/*
 * Inherits all placement from StructureFeature; the configuration picks which template is used.
 */
package net.lanvirel.world.features;

import net.lanvirel.world.features.configurations.StructureFeatureConfiguration;

public class HangWebFeature extends StructureFeature {
	public HangWebFeature() {
		super(StructureFeatureConfiguration.CODEC);
	}
}

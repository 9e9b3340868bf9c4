/*
 * Places a configured template through StructureFeature, adding no checks of its own.
 */
package net.lanvirel.world.features;

import net.lanvirel.world.features.configurations.StructureFeatureConfiguration;

public class MegaWebFeature extends StructureFeature {
	public MegaWebFeature() {
		super(StructureFeatureConfiguration.CODEC);
	}
}

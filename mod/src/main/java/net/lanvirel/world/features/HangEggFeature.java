/*
 * A structure-template feature relying on StructureFeature's placement and the shared
 * configuration codec.
 */
package net.lanvirel.world.features;

import net.lanvirel.world.features.configurations.StructureFeatureConfiguration;

public class HangEggFeature extends StructureFeature {
	public HangEggFeature() {
		super(StructureFeatureConfiguration.CODEC);
	}
}

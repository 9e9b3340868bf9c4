/*
 * A structure-template feature; which template it places depends only on its decoded
 * configuration.
 */
package net.lanvirel.world.features;

import net.lanvirel.world.features.configurations.StructureFeatureConfiguration;

public class HangWebSmallFeature extends StructureFeature {
	public HangWebSmallFeature() {
		super(StructureFeatureConfiguration.CODEC);
	}
}

/*
 * A structure-template feature placed wholly by StructureFeature from its decoded configuration.
 */
package net.lanvirel.world.features;

import net.lanvirel.world.features.configurations.StructureFeatureConfiguration;

public class WebBallFeature extends StructureFeature {
	public WebBallFeature() {
		super(StructureFeatureConfiguration.CODEC);
	}
}

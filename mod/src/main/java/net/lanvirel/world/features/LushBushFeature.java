/*
 * A structure-template feature; rotation and mirror randomness come from its configuration, not
 * from code here.
 */
package net.lanvirel.world.features;

import net.lanvirel.world.features.configurations.StructureFeatureConfiguration;

public class LushBushFeature extends StructureFeature {
	public LushBushFeature() {
		super(StructureFeatureConfiguration.CODEC);
	}
}

/*
 * A structure-template feature whose whole placement is inherited from StructureFeature, with no
 * added check.
 */
package net.lanvirel.world.features;

import net.lanvirel.world.features.configurations.StructureFeatureConfiguration;

public class GiantLushBushFeature extends StructureFeature {
	public GiantLushBushFeature() {
		super(StructureFeatureConfiguration.CODEC);
	}
}

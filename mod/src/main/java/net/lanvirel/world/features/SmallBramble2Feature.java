/*
 * A structure-template feature with no overrides, placed entirely by the inherited
 * StructureFeature logic.
 */
package net.lanvirel.world.features;

import net.lanvirel.world.features.configurations.StructureFeatureConfiguration;

public class SmallBramble2Feature extends StructureFeature {
	public SmallBramble2Feature() {
		super(StructureFeatureConfiguration.CODEC);
	}
}

/*
 * Names one more structure-template feature; StructureFeature handles lookup, rotation, mirror and
 * placement.
 */
package net.lanvirel.world.features;

import net.lanvirel.world.features.configurations.StructureFeatureConfiguration;

public class SmallBrambleFeature extends StructureFeature {
	public SmallBrambleFeature() {
		super(StructureFeatureConfiguration.CODEC);
	}
}

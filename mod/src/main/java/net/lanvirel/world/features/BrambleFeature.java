/*
 * A StructureFeature that reads StructureFeatureConfiguration through its CODEC and adds nothing
 * else.
 */
package net.lanvirel.world.features;

import net.lanvirel.world.features.configurations.StructureFeatureConfiguration;

public class BrambleFeature extends StructureFeature {
	public BrambleFeature() {
		super(StructureFeatureConfiguration.CODEC);
	}
}

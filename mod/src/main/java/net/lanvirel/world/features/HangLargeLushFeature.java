/*
 * A feature type that places a configured structure template through the inherited
 * StructureFeature logic.
 */
package net.lanvirel.world.features;

import net.lanvirel.world.features.configurations.StructureFeatureConfiguration;

public class HangLargeLushFeature extends StructureFeature {
	public HangLargeLushFeature() {
		super(StructureFeatureConfiguration.CODEC);
	}
}

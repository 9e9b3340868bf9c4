/*
 * Adds no logic: placement and decoding come from StructureFeature and its configuration codec.
 */
package net.lanvirel.world.features;

import net.lanvirel.world.features.configurations.StructureFeatureConfiguration;

public class DeadBushLargeFeature extends StructureFeature {
	public DeadBushLargeFeature() {
		super(StructureFeatureConfiguration.CODEC);
	}
}

/*
 * A template-placing feature built on StructureFeature with the shared configuration codec.
 */
package net.lanvirel.world.features;

import net.lanvirel.world.features.configurations.StructureFeatureConfiguration;

public class LongWebFeature extends StructureFeature {
	public LongWebFeature() {
		super(StructureFeatureConfiguration.CODEC);
	}
}

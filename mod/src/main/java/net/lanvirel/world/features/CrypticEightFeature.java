/*
 * A StructureFeature built on StructureFeatureConfiguration.CODEC, adding no behaviour of its own.
 */
package net.lanvirel.world.features;

import net.lanvirel.world.features.configurations.StructureFeatureConfiguration;

public class CrypticEightFeature extends StructureFeature {
	public CrypticEightFeature() {
		super(StructureFeatureConfiguration.CODEC);
	}
}

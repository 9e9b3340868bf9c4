/*
 * A StructureFeature built on StructureFeatureConfiguration.CODEC, adding no behaviour of its own.
 */
package net.lanvirel.world.features;

import net.lanvirel.world.features.configurations.StructureFeatureConfiguration;

public class CrypticLampFeature extends StructureFeature {
	public CrypticLampFeature() {
		super(StructureFeatureConfiguration.CODEC);
	}
}

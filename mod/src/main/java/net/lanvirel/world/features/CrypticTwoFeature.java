/*
 * A structure-template feature with no behavior of its own; StructureFeature does all the placing.
 */
package net.lanvirel.world.features;

import net.lanvirel.world.features.configurations.StructureFeatureConfiguration;

public class CrypticTwoFeature extends StructureFeature {
	public CrypticTwoFeature() {
		super(StructureFeatureConfiguration.CODEC);
	}
}

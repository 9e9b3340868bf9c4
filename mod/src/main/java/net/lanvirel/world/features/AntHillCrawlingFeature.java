/*
 * A StructureFeature built on StructureFeatureConfiguration.CODEC, adding no behaviour of its own.
 */
package net.lanvirel.world.features;

import net.lanvirel.world.features.configurations.StructureFeatureConfiguration;

public class AntHillCrawlingFeature extends StructureFeature {
	public AntHillCrawlingFeature() {
		super(StructureFeatureConfiguration.CODEC);
	}
}

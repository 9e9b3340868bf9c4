/*
 * Reuses the vanilla ore feature unchanged; targets and vein size come only from its ore
 * configuration.
 */
package net.lanvirel.world.features;

import net.minecraft.world.level.levelgen.feature.OreFeature;
import net.minecraft.world.level.levelgen.feature.configurations.OreConfiguration;

public class SculkLinesFeature extends OreFeature {
	public SculkLinesFeature() {
		super(OreConfiguration.CODEC);
	}
}

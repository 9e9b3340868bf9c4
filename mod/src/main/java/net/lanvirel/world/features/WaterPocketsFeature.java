/*
 * The vanilla lake feature, reused unchanged with the lake configuration codec.
 */
package net.lanvirel.world.features;

import net.minecraft.world.level.levelgen.feature.LakeFeature;

public class WaterPocketsFeature extends LakeFeature {
	public WaterPocketsFeature() {
		super(LakeFeature.Configuration.CODEC);
	}
}

/*
 * A world-generation feature that places a vanilla lake, filling a pocket with a configured fluid
 * and edging it with a configured barrier.
 */
package net.lanvirel.world.features;

import java.util.function.Predicate;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.feature.LakeFeature;

public class LakesFeature extends LakeFeature {
	public LakesFeature() {
		// Uses the vanilla lake configuration codec.
		super(LakeFeature.Configuration.CODEC);
	}
}

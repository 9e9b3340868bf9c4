/*
 * A world-generation feature that places a vanilla lake, a pocket of configured fluid bordered by
 * a configured barrier.
 */
package net.lanvirel.world.features;

import java.util.function.Predicate;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.feature.LakeFeature;

public class SpiderWebTestFeature extends LakeFeature {
	public SpiderWebTestFeature() {
		// Uses the vanilla lake configuration codec.
		super(LakeFeature.Configuration.CODEC);
	}
}

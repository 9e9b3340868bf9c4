/*
 * Reuses the vanilla blob-replacement feature unchanged; the replace-sphere configuration codec
 * supplies every setting it places by.
 */
package net.lanvirel.world.features;

import net.minecraft.world.level.levelgen.feature.ReplaceBlobsFeature;
import net.minecraft.world.level.levelgen.feature.configurations.ReplaceSphereConfiguration;

public class FlatterDesertFeature extends ReplaceBlobsFeature {
	public FlatterDesertFeature() {
		super(ReplaceSphereConfiguration.CODEC);
	}
}

/*
 * A vanilla block-blob feature with a gate in front. place first asks
 * ReturnNeverProcedure.execute() and delegates to BlockBlobFeature's own placement only when that
 * call returns true.
 */
package net.lanvirel.world.features;

import java.util.function.Predicate;

import net.lanvirel.procedures.ReturnNeverProcedure;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.feature.BlockBlobFeature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.BlockBlobConfiguration;

public class CrawlingLayerFireFeature extends BlockBlobFeature {
	public CrawlingLayerFireFeature() {
		super(BlockBlobConfiguration.CODEC);
	}

	@Override
	public boolean place(FeaturePlaceContext<BlockBlobConfiguration> context) {
		WorldGenLevel world = context.level();
		double x = context.origin().getX();
		double y = context.origin().getY();
		double z = context.origin().getZ();
		// A false result skips the blob and reports that nothing was placed. execute takes no
		// arguments, so the decision never depends on this level or position.
		if (!(ReturnNeverProcedure.execute()))
			return false;
		return super.place(context);
	}
}

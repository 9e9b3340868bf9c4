/*
 * A vanilla block-blob feature guarded by a check. place calls ReturnNeverProcedure.execute()
 * first and runs BlockBlobFeature's normal placement only when it returns true.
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

public class CrawlingLayerFireThirdFeature extends BlockBlobFeature {
	public CrawlingLayerFireThirdFeature() {
		super(BlockBlobConfiguration.CODEC);
	}

	@Override
	public boolean place(FeaturePlaceContext<BlockBlobConfiguration> context) {
		WorldGenLevel world = context.level();
		double x = context.origin().getX();
		double y = context.origin().getY();
		double z = context.origin().getZ();
		// A false result means no blob and a false return. Because execute gets no arguments, the
		// outcome is the same for every level and position.
		if (!(ReturnNeverProcedure.execute()))
			return false;
		return super.place(context);
	}
}

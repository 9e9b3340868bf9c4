/*
 * A structure-placing feature that first runs ForcePlacementOnGroundProcedure at the placement
 * origin and hands control to StructureFeature's own placement only when that check returns true;
 * otherwise nothing further is placed.
 */
package net.lanvirel.world.features;

import java.util.function.Predicate;

import net.lanvirel.procedures.ForcePlacementOnGroundProcedure;
import net.lanvirel.world.features.configurations.StructureFeatureConfiguration;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;

public class RandomCrawlingExitFeature extends StructureFeature {
	public RandomCrawlingExitFeature() {
		super(StructureFeatureConfiguration.CODEC);
	}

	/**
	 * Gates the inherited placement behind the ground check.
	 */
	@Override
	public boolean place(FeaturePlaceContext<StructureFeatureConfiguration> context) {
		WorldGenLevel world = context.level();
		int x = context.origin().getX();
		int y = context.origin().getY();
		int z = context.origin().getZ();

		// A false result ends placement here and reports failure to the generator, so super.place
		// never runs for this origin.
		if (!ForcePlacementOnGroundProcedure.execute(world, x, y, z))
			return false;

		// On success the same context, with its original origin, is passed through to the parent
		// placement.
		return super.place(context);
	}
}
